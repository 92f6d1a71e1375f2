package de.priritor.usersync.impl;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.SyncFunction;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.api.ValidationResult;
import de.priritor.usersync.api.exception.UserFindFailedException;
import de.priritor.usersync.api.exception.UserNotUniqueException;
import de.priritor.usersync.spi.AbstractConnector;
import de.priritor.usersync.transformer.AttributeTransformerFactory;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Connector that we are using if the provided Connector is not available or registered.
 */
public class UnavailableConnector extends AbstractConnector<UnavailableConnectorConfiguration> {


    public UnavailableConnector(int id,
            @Nonnull ConnectorService connectorService,
            @Nonnull UnavailableConnectorConfiguration defaultConfiguration,
            @Nonnull AttributeTransformerFactory attributeTransformerFactory) {
        // The connector is built with a default configuration supplied by the caller and the given
        // ID, so the record still has a connector to resolve to.
        super(id, connectorService, defaultConfiguration, false, attributeTransformerFactory);
    }

    /**
     * The body is empty, so calling sync changes no users and records nothing through the facade.
     */
    @Override
    protected void doSync(@Nonnull SyncFunction syncFunction, @Nonnull SyncStatusFacade syncStatusFacade) {

    }

    @Override
    @Nonnull
    public String getConfigurationFragment() {
        return "";
    }

    @Nullable
    @Override
    protected AtlasUser findUser(@Nonnull String identifier) throws UserFindFailedException, UserNotUniqueException {
        // Null means no user was found; no lookup is attempted.
        return null;
    }

    @Nonnull
    @Override
    public Class<UnavailableConnectorConfiguration> getConfigurationClass() {
        return UnavailableConnectorConfiguration.class;
    }

    @Nonnull
    @Override
    public String getTypeDisplayName() {
        return "Unavailable";
    }

    @Nonnull
    @Override
    public Map<String, String> getConnectorAttributes() {
        return Collections.emptyMap();
    }

    @Override
    public boolean isAllowCustomConnectorAttributes() {
        return false;
    }

    @Override
    public boolean isCanSync() {
        return false;
    }

    @Override
    public boolean isCanSyncSingleUser() {
        return false;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public boolean isValid() {
        return false;
    }

    @Nonnull
    @Override
    public ValidationResult getValidationResult() {
        // A new result is built on each call, and its single error matches isValid returning
        // false.
        return new ValidationResult().addError("Connector is not available");
    }
}
