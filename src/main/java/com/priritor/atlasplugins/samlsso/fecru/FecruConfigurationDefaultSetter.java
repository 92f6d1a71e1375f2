/*
 * Supplies the configuration defaults for FishEye/Crucible by inheriting all of
 * ConfigurationDefaultSetter's behaviour unchanged; the only product-specific part is where its
 * dependencies come from.
 */
package com.priritor.atlasplugins.samlsso.fecru;

import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.FecruImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.priritor.atlasplugins.samlsso.JiraServiceDeskDetector;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationDefaultSetter;

import de.priritor.atlasuser.api.directory.DirectoryAdapter;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * FishEye/Crucible has no defaults of its own; registered under the qualifier
 * "configurationDefaultSetter" that FecruPluginConfiguration asks for.
 */
@FecruComponent("configurationDefaultSetter")
public class FecruConfigurationDefaultSetter extends ConfigurationDefaultSetter {

	@Autowired
	public FecruConfigurationDefaultSetter(
			@FecruImport ApplicationProperties applicationProperties,
			DirectoryAdapter directoryAdapter,
			JiraServiceDeskDetector jiraServiceDeskDetector) {
		super(applicationProperties, directoryAdapter, jiraServiceDeskDetector);
	}
}
