/*
 * Holds backend values for the configuration frontend. They are set once in the constructor and
 * exposed through getters. The JsonRawValue annotation shows the class is serialized with Jackson,
 * where getter names, not field names, decide the property names.
 */
package com.priritor.atlasplugins.samlsso.configuration.frontend;

import com.fasterxml.jackson.annotation.JsonRawValue;

import de.priritor.reconfigure.LabelValue;
import de.priritor.retransform.frontend.AttributeMappingOptionGroup;
import de.priritor.retransform.frontend.AttributeMappingTemplateMap;

import java.util.List;
import java.util.Map;

public class SamlSsoBackendState {
	private final boolean readOnlyMode;
	private final boolean crowdAuthenticator;
	private final boolean denyPasswordAuthenticator;
	private final List<LabelValue<Long>> availableDirectories;
	private final String pluginVersion;
	private final Map<String, Object> miscInfos;
	private final String wizardInfosJson;
	private final List<AttributeMappingOptionGroup> attributeMappingOptions;
	private final AttributeMappingTemplateMap attributeMappingTemplates;
	private final String nossoUrl;

	/**
	 * References are stored as given, with no copies or null checks. Later changes a caller makes
	 * to these lists or maps show through the getters.
	 */
	public SamlSsoBackendState(boolean readOnlyMode,
							   boolean crowdAuthenticator,
							   boolean denyPasswordAuthenticator,
							   List<LabelValue<Long>> availableDirectories,
							   String pluginVersion,
							   Map<String, Object> miscInfos,
							   String wizardInfosJson,
							   List<AttributeMappingOptionGroup> attributeMappingOptions,
							   AttributeMappingTemplateMap attributeMappingTemplates,
							   String nossoUrl
	) {
		this.readOnlyMode = readOnlyMode;
		this.crowdAuthenticator = crowdAuthenticator;
		this.denyPasswordAuthenticator = denyPasswordAuthenticator;
		this.availableDirectories = availableDirectories;
		this.pluginVersion = pluginVersion;
		this.miscInfos = miscInfos;
		this.wizardInfosJson = wizardInfosJson;
		this.attributeMappingOptions = attributeMappingOptions;
		this.attributeMappingTemplates = attributeMappingTemplates;
		this.nossoUrl = nossoUrl;
	}

	public boolean isReadOnlyMode() {
		return readOnlyMode;
	}

	public boolean isCrowdAuthenticator() {
		return crowdAuthenticator;
	}

	public boolean isDenyPasswordAuthenticator() {
		return denyPasswordAuthenticator;
	}

	public List<LabelValue<Long>> getAvailableDirectories() {
		return availableDirectories;
	}

	public String getPluginVersion() {
		return pluginVersion;
	}

	public Map<String, Object> getMiscInfos() {
		return miscInfos;
	}

	/**
	 * wizardInfosJson is written into the output verbatim, without quoting or escaping, so it must
	 * already be valid JSON.
	 */
	@JsonRawValue
	public String getWizardInfos() {
		return wizardInfosJson;
	}

	/**
	 * Serialized as newAttributeMappings even though the field is attributeMappingOptions.
	 */
	public List<AttributeMappingOptionGroup> getNewAttributeMappings() {
		return attributeMappingOptions;
	}

	/**
	 * Serialized as targetMappingTemplates even though the field is attributeMappingTemplates.
	 */
	public AttributeMappingTemplateMap getTargetMappingTemplates() {
		return attributeMappingTemplates;
	}

	public String getNossoUrl() {
		return nossoUrl;
	}
}
