package de.priritor.atlascompat.api;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.component.ComponentLocator;

import de.priritor.atlascompat.api.exception.AtlasCompatApiException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * What the app needs to know about the host product, the same way in every product. Calls into one product's own
 * API are made by reflection, so the app loads in every product.
 */
@Named("atlasCompatApiFactory")
public class AtlasCompatApiFactory {

    private static final String JIRA_APPLICATION_MANAGER = "com.atlassian.application.api.ApplicationManager";
    private static final String JIRA_APPLICATION_KEY = "com.atlassian.application.api.ApplicationKey";

    private final ApplicationProperties applicationProperties;

    @Inject
    public AtlasCompatApiFactory(@ComponentImport ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    /**
     * The host's platform id: "jira", "conf", "bitbucket", "bamboo", "fisheye" or "crowd".
     */
    public String getPlatformApplicationId() {
        return applicationProperties.getPlatformId();
    }

    public String getPlatformApplicationVersion() {
        return applicationProperties.getVersion();
    }

    public String getPlatformApplicationDisplayName() {
        return applicationProperties.getDisplayName();
    }

    /**
     * The issue tracker's own API, present only when the host is the issue tracker and offers its application
     * manager.
     */
    public Optional<JiraPlatformApi> getJiraPlatformApi() {
        // This is checked first, so the class lookup below never runs in other products, where the
        // class is absent.
        if (!"jira".equals(getPlatformApplicationId())) {
            return Optional.empty();
        }
        try {
            // The class is loaded by name rather than imported, so this class still links in
            // products without the issue tracker's API.
            final Class<?> managerClass = Class.forName(JIRA_APPLICATION_MANAGER);
            // A null component also yields empty.
            return Optional.ofNullable(ComponentLocator.getComponent(managerClass))
                    .map(manager -> new JiraPlatformApi(managerClass, manager));
        } catch (ClassNotFoundException | LinkageError e) {
            return Optional.empty();
        }
    }

    /**
     * Calls of the issue tracker's own API.
     */
    public static class JiraPlatformApi {
        private final Class<?> managerClass;
        private final Object applicationManager;

        JiraPlatformApi(Class<?> managerClass, Object applicationManager) {
            this.managerClass = managerClass;
            this.applicationManager = applicationManager;
        }

        /**
         * True if the application of the key (e.g. "jira-servicedesk", "jira-software") is installed.
         */
        public boolean isApplicationInstalled(String applicationKey) throws AtlasCompatApiException {
            try {
                // Each reflective step can fail on a product version that lacks it. All such
                // failures become AtlasCompatApiException.
                final Class<?> keyClass = Class.forName(JIRA_APPLICATION_KEY);
                final Object key = keyClass.getMethod("valueOf", String.class).invoke(null, applicationKey);
                // A null application makes the next line throw NullPointerException, and a
                // non-Boolean result throws ClassCastException. Both are wrapped below.
                final Object application = managerClass.getMethod("getApplication", keyClass).invoke(applicationManager, key);
                final Method isDefined = application.getClass().getMethod("isDefined");
                // The runtime class of the application may be non-public even though isDefined is
                // public. Invoking the method through that class would then throw
                // IllegalAccessException.
                isDefined.setAccessible(true);
                return (Boolean) isDefined.invoke(application);
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException
                    | ClassCastException | NullPointerException e) {
                throw new AtlasCompatApiException("Checking whether " + applicationKey + " is installed failed", e);
            }
        }
    }
}
