package de.priritor.atlasuser.api;

/**
 * The host product the add-on runs in, as far as the user layer needs to know it.
 */
public interface HostProductProvider {

    /**
     * The prefix of the product's own user profile attributes in attribute mappings, e.g.
     * {@code JIRA.PROP.} for the issue tracker's user properties.
     */
    String getApplicationPrefix();
}
