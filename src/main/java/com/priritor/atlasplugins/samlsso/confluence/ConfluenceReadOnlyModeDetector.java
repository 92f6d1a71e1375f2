/*
 * Reports whether Confluence is in read-only access mode without a compile-time dependency on the
 * access mode service. The constructor looks up the accessModeService component and its
 * isReadOnlyAccessModeEnabled method once by reflection, and isReadOnlyMode then invokes that
 * method on each call. If either lookup fails, or the call fails or returns something other than a
 * Boolean, the detector answers false.
 */
package com.priritor.atlasplugins.samlsso.confluence;

import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.spring.container.ContainerManager;
import com.priritor.atlasplugins.samlsso.ReadOnlyModeDetector;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for Confluence to detect whether ReadOnly-Mode is enabled, implemented via a ConfluenceComponent.
 */
@ConfluenceComponent
public class ConfluenceReadOnlyModeDetector implements ReadOnlyModeDetector {

    private static final Logger logger = LoggerFactory.getLogger(ConfluenceReadOnlyModeDetector.class);

    // Resolved via reflection at runtime
    private Object accessModeServiceObject;
    private Method isReadOnlyAccessModeEnabledMethod;

    public ConfluenceReadOnlyModeDetector() {
        try {
            // Throwable is caught below, so errors such as a missing class cannot stop this bean
            // from being created.
            Object component = ContainerManager.getComponent("accessModeService");
            if(component != null) {
                logger.debug("Found component {}", component.getClass().getCanonicalName());
                try {
                    // getMethod finds only a public no-argument method with this name. The method
                    // is looked up before the service is stored, so the service object is kept
                    // only when the method exists.
                    isReadOnlyAccessModeEnabledMethod = component.getClass().getMethod("isReadOnlyAccessModeEnabled");
                    accessModeServiceObject = component;
                } catch (Throwable t) {
                    // Method not available, treat Read-Only mode as unsupported
                    accessModeServiceObject = null;
                }
            } else {
                accessModeServiceObject = null;
            }
        } catch (Throwable t) {
            logger.debug("Loading accessModeService failed, assuming that ReadOnly-Mode is not available on this system.");
            accessModeServiceObject = null;
            isReadOnlyAccessModeEnabledMethod = null;
        }
    }

    @Override
    public boolean isReadOnlyMode() {
        // Both references must be set; whenever the method lookup fails, the constructor leaves
        // the service reference null.
        if(accessModeServiceObject != null && isReadOnlyAccessModeEnabledMethod != null) {
            try {
                Object result = isReadOnlyAccessModeEnabledMethod.invoke(accessModeServiceObject);
                if(result instanceof Boolean) {
                    // The instanceof check also rejects a null result, so the cast and unboxing
                    // cannot fail here.
                    return (Boolean) result;
                } else {
                    logger.error("Unexpected return type {} of isReadOnlyAccessModeEnabled(), assuming that Read-Only mode is not enabled.", result.getClass().getCanonicalName());
                    return false;
                }
            } catch (Exception e) {
                // Covers reflective access errors and any exception thrown by the service itself,
                // which arrives wrapped in InvocationTargetException.
                logger.error("Invoking isReadOnlyAccessModeEnabled() via reflection failed, assuming that Read-Only mode is not enabled", e);
                return false;
            }
        } else {
            return false;
        }
    }
}
