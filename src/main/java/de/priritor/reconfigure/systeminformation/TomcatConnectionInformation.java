package de.priritor.reconfigure.systeminformation;

import java.util.Map;

/**
 * The attributes of one Tomcat connector, by attribute name.
 */
public class TomcatConnectionInformation {
    private final Map<String, String> attributes;

    public TomcatConnectionInformation(final Map<String, String> attributes) {
        // The map is kept as given, not copied, so changes made by the caller show here.
        this.attributes = attributes;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }
}
