// Host stand-in: the host's store of applications (the code only looks it up by name).
package com.atlassian.crowd.dao.application;

public interface ApplicationDAO {
}
