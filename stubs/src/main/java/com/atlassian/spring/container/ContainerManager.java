// Host stand-in: the static container of the wiki and the CI server, which gives host components by their names;
// the components the add-on asks for are looked up by their types through SAL's component locator.
package com.atlassian.spring.container;

import com.atlassian.sal.api.component.ComponentLocator;

import java.util.HashMap;
import java.util.Map;

public class ContainerManager {
    private static final ContainerManager instance = new ContainerManager();
    private static final Map<String, String> typeByName = new HashMap<>();

    static {
        typeByName.put("eventPublisher", "com.atlassian.event.api.EventPublisher");
        typeByName.put("loginInformationManager", "com.atlassian.bamboo.user.LoginInformationManager");
        typeByName.put("accessModeService", "com.atlassian.confluence.api.service.accessmode.AccessModeService");
        typeByName.put("crowdApplicationService", "com.atlassian.crowd.manager.application.ApplicationService");
        typeByName.put("embeddedCrowdApplicationDao", "com.atlassian.crowd.dao.application.ApplicationDAO");
        typeByName.put("directoryInstanceLoader", "com.atlassian.crowd.directory.loader.DirectoryInstanceLoader");
    }

    private final ContainerContext containerContext = ContainerManager::getComponent;

    public static ContainerManager getInstance() {
        return instance;
    }

    public ContainerContext getContainerContext() {
        return containerContext;
    }

    /** The host's component of this name, or null when the host has none. */
    public static Object getComponent(String name) {
        String type = typeByName.get(name);
        if (type == null) {
            return null;
        }
        try {
            return ComponentLocator.getComponent(Class.forName(type));
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
