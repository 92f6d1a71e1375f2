package de.priritor.usersync.impl;

import java.util.Map;

/**
 * Keys are internal attribute names such as ATTR_EMAIL; values are the labels shown in the UI.
 */
public interface HostApplicationAttributeProvider {

    /**
     * @return mapping between the internal attribute and the name to show in the UI
     */
    Map<String, String> getHostApplicationAttributes();


}
