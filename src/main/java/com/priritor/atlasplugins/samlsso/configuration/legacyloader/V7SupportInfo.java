/*
 * Binds a supportInfo XML root to the model 7 configuration and the add-on information.
 */
package com.priritor.atlasplugins.samlsso.configuration.legacyloader;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.priritor.atlasplugins.samlsso.SSOPluginInfo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The XML support information of the configuration model 7: the configuration and the add-on's
 * information.
 */
@XmlRootElement(name = "supportInfo")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class V7SupportInfo implements VersionedSupportInfo {

    public V7ConfigurationData configurationData;

    public SSOPluginInfo ssoPluginInfo;

    /**
     * Reads the version from the nested configuration, so configurationData must be set; the
     * result is 7 unless the XML gave a different version.
     */
    @Override
    public int getConfigurationVersion() {
        return configurationData.getVersion();
    }

    /**
     * Returns null because no support information model follows model 7.
     */
    @Override
    public VersionedSupportInfo migrateToNewerModelVersion() {
        return null;
    }
}
