// Host stand-in: Confluence's global settings object; the add-on reads none of its values yet.
package com.atlassian.confluence.setup.settings;

public class Settings {
}
