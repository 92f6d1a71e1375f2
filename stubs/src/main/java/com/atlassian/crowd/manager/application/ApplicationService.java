// Host stand-in: the host's application service (the code only passes it on to events).
package com.atlassian.crowd.manager.application;

public interface ApplicationService {
}
