/*
 * Defines the test for whether a connector group is required, and builds the checkers from either
 * a connector configuration or a preview request. Both sources pass into one create method that
 * fills a RequiredGroupCheckerHolder. It adds a server-filter checker when that option is on, plus
 * one local checker: Groovy when enabled, otherwise regex patterns when any are given. Invalid
 * settings and any failure while building surface as UserSyncRuntimeException.
 */
package de.priritor.usersync.api;

import de.priritor.usersync.api.exception.UserSyncRuntimeException;
import de.priritor.usersync.impl.requiredgroups.GroovyBasedRequiredGroupChecker;
import de.priritor.usersync.impl.requiredgroups.RegexBasedRequiredGroupChecker;
import de.priritor.usersync.impl.requiredgroups.RequiredGroupCheckerHolder;
import de.priritor.usersync.impl.requiredgroups.ServerFilterBasedRequiredGroupChecker;
import de.priritor.usersync.rest.entities.PreviewRequiredGroupsEntity;
import de.priritor.usersync.spi.ConnectorConfiguration;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface RequiredGroupChecker {

	/**
	 * Whether the group is one of the required groups.
	 */
	boolean isRequiredGroup(ConnectorGroup connectorGroup) throws RequiredGroupCheckFailedException;

	/**
	 * The check could not be made, for example because the groups could not be fetched.
	 */
	class RequiredGroupCheckFailedException extends de.priritor.usersync.impl.requiredgroups.RequiredGroupCheckFailedException {
		/**
		 * Both constructors only pass their argument on to the superclass, so this type can be
		 * caught under the interface's name.
		 */
		public RequiredGroupCheckFailedException(@Nonnull Exception cause) {
			super(cause);
		}

		public RequiredGroupCheckFailedException(@Nonnull String message) {
			super(message);
		}
	}

	@Nonnull
	static RequiredGroupCheckerHolder create(@Nonnull ConnectorConfiguration connectorConfiguration){
		// The five settings are passed in the same order as in the preview overload, so equal
		// values give equal checkers whether they come from a saved configuration or a preview.
		return create(
				connectorConfiguration.isUseRequiredConnectorGroupsServerFilter(),
				connectorConfiguration.getRequiredConnectorGroupsServerFilter(),
				connectorConfiguration.isUseRequiredConnectorGroupsGroovy(),
				connectorConfiguration.getRequiredConnectorGroupsGroovy(),
				connectorConfiguration.getRequiredConnectorGroups()
		);
		
	}

	@Nonnull
	static RequiredGroupCheckerHolder create(@Nonnull PreviewRequiredGroupsEntity previewRequiredGroupsEntity){
		return create(
				previewRequiredGroupsEntity.isUseRequiredConnectorGroupsServerFilter(),
				previewRequiredGroupsEntity.getRequiredConnectorGroupsServerFilter(),
				previewRequiredGroupsEntity.isUseRequiredConnectorGroupsGroovy(),
				previewRequiredGroupsEntity.getRequiredConnectorGroupsGroovy(),
				previewRequiredGroupsEntity.getRequiredConnectorGroups()
		);
	}

	/**
	 * Groovy checking takes precedence over the regex based group list
	 */
	@Nonnull
	static RequiredGroupCheckerHolder create(
			boolean useRequiredConnectorGroupsServerFilter,
			@Nullable String requiredConnectorGroupsServerFilter,
			boolean useRequiredConnectorGroupsGroovy,
			@Nullable String requiredConnectorGroupsGroovy,
			@Nullable List<String> requiredConnectorGroups
	){
		// The holder starts empty. If no option is enabled and the regex list is null or empty, it
		// is returned with no checker set.
		RequiredGroupCheckerHolder requiredGroupCheckerHolder = new RequiredGroupCheckerHolder();
		try {
			// The server filter is independent of the local checker, so both can end up on the
			// same holder.
			if(useRequiredConnectorGroupsServerFilter){
				if (requiredConnectorGroupsServerFilter == null || requiredConnectorGroupsServerFilter.isEmpty()) {
					throw new UserSyncRuntimeException("Invalid configuration. getRequiredConnectorGroupsServerFilter cannot be null or empty when this option is enabled");
				}
				requiredGroupCheckerHolder.setServerFilterBasedRequiredGroupChecker(new ServerFilterBasedRequiredGroupChecker(requiredConnectorGroupsServerFilter));
			}
			// Enabling Groovy ignores requiredConnectorGroups entirely. For example, Groovy on
			// with a script and two regexes yields only the Groovy checker.
			if(useRequiredConnectorGroupsGroovy){
				if(requiredConnectorGroupsGroovy == null || requiredConnectorGroupsGroovy.isEmpty()){
					throw new UserSyncRuntimeException("Invalid configuration. getRequiredConnectorGroupsGroovy cannot be null or empty when this option is enabled");
				}
				requiredGroupCheckerHolder.setLocalRequiredGroupChecker(GroovyBasedRequiredGroupChecker.create(requiredConnectorGroupsGroovy));
			}else {
				if(requiredConnectorGroups != null && !requiredConnectorGroups.isEmpty()){
					requiredGroupCheckerHolder.setLocalRequiredGroupChecker(new RegexBasedRequiredGroupChecker(requiredConnectorGroups));
				}
			}
			return requiredGroupCheckerHolder;
		} catch (Exception e) {
			// This also catches the UserSyncRuntimeExceptions thrown above, so an empty filter or
			// script becomes the cause of this wrapping exception.
			throw new UserSyncRuntimeException("Failed to create RequiredGroupChecker, this should have been handled during validation", e);
		}
	}
}
