package com.priritor.atlasplugins.samlsso;

/**
 * The add-on's plugin.properties under the single sign-on package: get(key) reads them as
 * de.priritor.commons.license.PluginProperties does.
 */
public final class PluginProperties extends de.priritor.commons.license.PluginProperties {

    /**
     * No instances; only the static accessors are used.
     */
    private PluginProperties() {
    }

    /**
     * Whether the SP metadata offers the POST binding, from the property "postBindingEnabled";
     * false when it is not set.
     */
    public static boolean isPostBindingEnabled() {
        // parseBoolean is true only for "true" in any case. A missing property or any other value
        // gives false.
        return Boolean.parseBoolean(get("postBindingEnabled"));
    }
}
