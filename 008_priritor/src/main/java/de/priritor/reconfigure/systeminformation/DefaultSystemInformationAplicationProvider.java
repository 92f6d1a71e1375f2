/*
 * Supplies system-information application data with no entries for the Bamboo and Fecru
 * components, which have no application-specific provider.
 */
package de.priritor.reconfigure.systeminformation;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;

import de.priritor.reconfigure.api.SystemInformationApplication;
import de.priritor.reconfigure.api.SystemInformationApplicationProvider;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Default impl for {@link SystemInformationApplicationProvider}, returns empty application info
 */
@BambooComponent
@FecruComponent
public class DefaultSystemInformationAplicationProvider implements SystemInformationApplicationProvider {

    @Override
    public SystemInformationApplication getSystemInformationApplication() {
        // A new map and set are created on every call, so no two results share an instance.
        return new SystemInformationApplicationImpl(new HashMap<>(), new HashSet<>());
    }
}
