package com.priritor.atlasplugins.samlsso.configuration.frontend;

import com.priritor.atlasplugins.samlsso.configuration.ProtocolType;

import de.priritor.retransform.frontend.AttributeMappingTemplateMap;

/**
 * The attribute mapping templates (presets per IdP type) of each protocol.
 */
public interface AttributeMappingTemplateProviderForMoreProtocols {

    /**
     * Keyed by protocol, so each protocol can offer its own presets.
     */
    AttributeMappingTemplateMap getTemplates(ProtocolType protocolType);
}
