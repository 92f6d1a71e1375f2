// Host stand-in: the context of the wiki's static container.
package com.atlassian.spring.container;

public interface ContainerContext {
    Object getComponent(String name);
}
