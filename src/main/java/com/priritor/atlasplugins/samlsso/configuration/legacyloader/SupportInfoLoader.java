package com.priritor.atlasplugins.samlsso.configuration.legacyloader;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.priritor.atlasplugins.samlsso.XMLLoader;

import java.io.InputStream;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Reads an XML support information file. The configuration version (read first with
 * SupportInfoVersion) decides the model; the XML models end with version 7.
 */
public class SupportInfoLoader {

    /**
     * The version check runs before parsing, so a configuration newer than 7 is refused instead of
     * being bound to the model 7 classes. Versions up to 7 all load as V7SupportInfo.
     */
    public V7SupportInfo load(InputStream xml, int configurationVersion) throws XMLLoader.XMLLoadFailedException {
        if (configurationVersion > V7ConfigurationData.VERSION) {
            throw new XMLLoader.XMLLoadFailedException("Configuration version " + configurationVersion
                    + " is no XML configuration, the XML configurations end with version " + V7ConfigurationData.VERSION);
        }
        return XMLLoader.load(xml, V7SupportInfo.class);
    }

    /**
     * Only the version of the configuration inside a support information.
     */
    @XmlRootElement(name = "supportInfo")
    @XmlAccessorType(XmlAccessType.FIELD)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SupportInfoVersion {

        public ConfigurationVersion configurationData;

        /**
         * Throws NullPointerException when the support information has no configurationData
         * element.
         */
        public int getConfigurationVersion() {
            return configurationData.version;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ConfigurationVersion {

        /**
         * A configuration element without a version counts as version 7.
         */
        public int version = V7ConfigurationData.VERSION;
    }
}
