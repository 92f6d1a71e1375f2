/*
 * Makes the shared ConfigurationDefaultSetter available on the git server. It only passes the
 * host's application properties, the directory adapter and the service desk detector to the
 * superclass and adds no behaviour.
 */
package com.priritor.atlasplugins.samlsso.bitbucket;

import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BitbucketImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.priritor.atlasplugins.samlsso.JiraServiceDeskDetector;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationDefaultSetter;

import de.priritor.atlasuser.api.directory.DirectoryAdapter;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Bitbucket has no defaults of its own; registered under the qualifier
 * "configurationDefaultSetter" that BitbucketPluginConfiguration asks for.
 */
@BitbucketComponent("configurationDefaultSetter")
public class BitbucketConfigurationDefaultSetter extends ConfigurationDefaultSetter {

	@Autowired
	public BitbucketConfigurationDefaultSetter(
			@BitbucketImport ApplicationProperties applicationProperties,
			DirectoryAdapter directoryAdapter,
			JiraServiceDeskDetector jiraServiceDeskDetector) {
		super(applicationProperties, directoryAdapter, jiraServiceDeskDetector);
	}
}
