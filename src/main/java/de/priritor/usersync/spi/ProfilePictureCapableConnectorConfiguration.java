package de.priritor.usersync.spi;

/**
 * Carries no relation to ConnectorConfiguration, so a configuration class must implement it
 * separately.
 */
public interface ProfilePictureCapableConnectorConfiguration
{
    /**
     * Accessor for the setting "Fetch profile picture". This setting indicates whether or not we should try to fetch and upload the profile picture for each user or not.
     *
     * @return True if we should try to fetch and upload the profile picture.
     */
    boolean isFetchProfilePicture();
}
