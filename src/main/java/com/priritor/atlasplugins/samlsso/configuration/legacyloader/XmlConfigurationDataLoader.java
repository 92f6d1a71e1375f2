package com.priritor.atlasplugins.samlsso.configuration.legacyloader;

import com.priritor.atlasplugins.samlsso.XMLLoader;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationRuntimeException;

/**
 * Reads a configuration the add-on stored as XML (plugin setting "xmlConfiguration", versions 1 to
 * 7) into the model 7.
 */
public class XmlConfigurationDataLoader {

    /**
     * There is no version check here: any stored XML is bound to model 7. A read failure becomes
     * an unchecked ConfigurationRuntimeException that keeps the cause.
     */
    public V7ConfigurationData load(String xml) {
        try {
            return XMLLoader.load(xml, V7ConfigurationData.class);
        } catch (XMLLoader.XMLLoadFailedException e) {
            throw new ConfigurationRuntimeException("Reading the stored XML configuration failed", e);
        }
    }
}
