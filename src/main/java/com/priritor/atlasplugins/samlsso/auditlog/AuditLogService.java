package com.priritor.atlasplugins.samlsso.auditlog;

import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;

/**
 * Writes changes of the single sign-on configuration to the host's audit log.
 */
public interface AuditLogService {

    /**
     * Gets the configuration before and after a save. The implementation decides which differences
     * are recorded.
     */
    void logConfigurationUpdate(ConfigurationData oldConfig, ConfigurationData newConfig);
}
