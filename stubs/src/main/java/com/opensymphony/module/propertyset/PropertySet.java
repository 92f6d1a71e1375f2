// Host stand-in: opensymphony's property set, the properties the wiki keeps for a user.
package com.opensymphony.module.propertyset;

public interface PropertySet {
    /** The property as boolean; false when it is not set. */
    boolean getBoolean(String key) throws PropertyException;
}
