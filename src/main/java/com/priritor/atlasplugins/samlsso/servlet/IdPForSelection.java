package com.priritor.atlasplugins.samlsso.servlet;

/**
 * One IdP on the selection page: the URL that starts its login, its name and description.
 */
public class IdPForSelection {

    private final String ssoUrl;
    private final String name;
    private final String description;
    private final String id;

    public IdPForSelection(String ssoUrl, String name, String description, String id) {
        this.ssoUrl = ssoUrl;
        this.name = name;
        // A null description becomes an empty string, so templates never get null for it. The
        // other fields are stored as given.
        this.description = description == null ? "" : description;
        this.id = id;
    }

    public String getSsoUrl() {
        return ssoUrl;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }
}
