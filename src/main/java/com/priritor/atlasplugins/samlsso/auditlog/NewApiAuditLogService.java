/*
 * Records SAML SSO configuration changes in the platform AuditService. logConfigurationUpdate
 * diffs the old and new ConfigurationData and converts the diff to ChangedValue entries. Paths
 * matching pathsToIgnore are dropped and those in pathsToRedact are masked. When nothing is left
 * it logs and returns without an event; otherwise it emits one event per update.
 */
package com.priritor.atlasplugins.samlsso.auditlog;

import com.atlassian.audit.api.AuditService;
import com.atlassian.audit.entity.AuditEvent;
import com.atlassian.audit.entity.AuditResource;
import com.atlassian.audit.entity.AuditType;
import com.atlassian.audit.entity.ChangedValue;
import com.atlassian.audit.entity.CoverageArea;
import com.atlassian.audit.entity.CoverageLevel;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;

import de.priritor.commons.util.DiffUtil;
import de.priritor.usersync.auditlog.AuditLogUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class NewApiAuditLogService implements AuditLogService
{

	private static final Logger logger = LoggerFactory.getLogger(NewApiAuditLogService.class);
	
	private final AuditService auditService;
	
	/**
	 * Regex patterns for diff paths to ignore, covering metadata status and reload timestamps;
	 * e.g. "/idpConfigurations/3/lastMetadataReload" matches via [0-9]+.
	 */
	private final Collection<String> pathsToIgnore = Arrays.asList(
			"\\/multiMetadataStatus\\/lastUpdated",
			"\\/multiMetadataStatus\\/lastUpdatedUTC",
			"\\/idpConfigurations\\/[0-9]+\\/lastMetadataReload",
			"\\/multiMetadataStatus"
	);
	/**
	 * The private key path is passed as redacted, so its value does not appear in the audit event.
	 */
	private final Collection<String> pathsToRedact = Collections.singletonList(
			"\\/privateKeyPEM"
	);

	public NewApiAuditLogService(@ComponentImport AuditService auditService)
	{
		this.auditService = auditService;
	}

	@Override
	public void logConfigurationUpdate(ConfigurationData oldConfig, ConfigurationData newConfig)
	{
		List<ChangedValue> changedValues = AuditLogUtil.toChangedValues(DiffUtil.diff(oldConfig, newConfig), pathsToIgnore, pathsToRedact);
		if (changedValues.isEmpty()) {
			logger.debug("No changed detected");
			return;
		}
		// The event is typed under the ECOSYSTEM coverage area at BASE level, with the two strings
		// given as i18n keys.
		AuditType auditType	= AuditType.fromI18nKeys(
				CoverageArea.ECOSYSTEM,
				CoverageLevel.BASE,
				"SAML Single Sign On",
				"Config changed"
		).build();

		AuditResource affectedObject = AuditResource.builder("Configuration", "Configuration").build();
		AuditEvent event = AuditEvent.builder(auditType)
                .affectedObject(affectedObject)
                .changedValues(changedValues)
                .build();
		auditService.audit(event);
	}

}
