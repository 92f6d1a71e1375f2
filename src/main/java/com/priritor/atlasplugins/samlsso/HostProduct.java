package com.priritor.atlasplugins.samlsso;

/**
 * Application Hostproduct, may be used for product-specific implementations
 */
public enum HostProduct {
    /**
     * Constants have no data; code may switch on them per host application.
     */
    JIRA, CONFLUENCE, BITBUCKET, BAMBOO, FECRU;
}
