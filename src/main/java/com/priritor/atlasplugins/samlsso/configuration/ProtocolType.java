package com.priritor.atlasplugins.samlsso.configuration;

/**
 * The protocol an IdP is configured with. The names are the "protocolType" values of the stored
 * configuration.
 */
public enum ProtocolType {
    /**
     * Renaming a constant changes the string stringFromType returns for it, and so what gets
     * stored.
     */
    SAML,
    OIDC,
    OAU2,
    NONE;

    /**
     * The stored name of the type; null gives NONE's name.
     */
    public static String stringFromType(ProtocolType protocolType) {
        return protocolType == null ? NONE.name() : protocolType.name();
    }
}
