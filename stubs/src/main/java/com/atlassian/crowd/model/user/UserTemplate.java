// Host stand-in: the fields of a user to add or update.
package com.atlassian.crowd.model.user;

public class UserTemplate implements User {
    private final String name;
    private final long directoryId;
    private boolean active = true;
    private String emailAddress;
    private String displayName;
    private String firstName;
    private String lastName;
    private String externalId;

    public UserTemplate(String name, long directoryId) {
        this.name = name;
        this.directoryId = directoryId;
    }

    public UserTemplate(User user) {
        this(user.getName(), user.getDirectoryId());
        this.active = user.isActive();
        this.emailAddress = user.getEmailAddress();
        this.displayName = user.getDisplayName();
        this.firstName = user.getFirstName();
        this.lastName = user.getLastName();
        this.externalId = user.getExternalId();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getDirectoryId() {
        return directoryId;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    @Override
    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    @Override
    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }
}
