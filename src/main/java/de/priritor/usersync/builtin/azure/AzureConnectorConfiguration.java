package de.priritor.usersync.builtin.azure;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.priritor.usersync.spi.OAuthConnectorConfiguration;
import de.priritor.usersync.spi.ProfilePictureCapableConnectorConfiguration;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * The configuration for the {@link AzureConnector}
 */
@JsonDeserialize(as = AzureConnectorConfigurationImpl.class)
@SuppressWarnings("unused")
public interface AzureConnectorConfiguration extends OAuthConnectorConfiguration, ProfilePictureCapableConnectorConfiguration {
    String getAzureEndpoint();

    String getGraphEndpoint();

    String getDirectoryTenantId();

    APIVersion getApiVersion();

    /**
     * Per-group-type switches. When all group-type switches are false, isGroupSyncDisabled reports
     * true.
     */
    boolean isFetchGroupMemberships();

    boolean isFetchSecurityGroups();

    boolean isFetchMailEnabledSecurityGroups();

    boolean isFetchDistributionGroups();

    boolean isFetchOffice365GroupsSecurityEnabled();

    boolean isFetchOffice365GroupsNonSecurityEnabled();

    /**
     * @return true if connector should fetch the manager attribute from azure
     */
    boolean isFetchManager();

    /**
     * @return the size of the profile picture to fetch from Azure
     */
    @Nonnull
    String getProfilePictureSize();

    /**
     * Extra Azure attribute names beyond the default transformations. The implementation never
     * returns null and substitutes an empty list instead.
     */
    @SuppressWarnings("UnusedAttributes")
    List<String> getAdditionalAzureAttributes();

    /**
     * @return true if group synchronization for all group types is disabled
     */
    boolean isGroupSyncDisabled();

    /**
     * This enum lists the possible API versions for the Azure Connector
     */
    enum APIVersion {
        /**
         * Each constant carries the path segment for the Graph API version, kept apart from the
         * constant name because "v1.0" contains a dot and cannot be a Java identifier.
         */
        V1_0("v1.0"),
        BETA("beta");

        private final String urlPart;

        APIVersion(String urlPart) {
            this.urlPart = urlPart;
        }

        /**
         * Returned verbatim for use as a URL path segment, so the text must keep the exact form
         * the Graph service expects.
         */
        public String getUrlPart() {
            return urlPart;
        }
    }
}
