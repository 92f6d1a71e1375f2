/*
 * Holds Confluence default URL patterns as comma-separated strings, which the default setter
 * splits into lists.
 */
package com.priritor.atlasplugins.samlsso.confluence;

abstract class ConfluenceDefaults {
    private ConfluenceDefaults() {
        // not public
    }

    public static final String NON_SSO_DESTINATIONS = "/plugins/servlet/applinks.*,.*applicationlinks.*";
    static final String ENFORCE_SSO_URLS = "/";
}
