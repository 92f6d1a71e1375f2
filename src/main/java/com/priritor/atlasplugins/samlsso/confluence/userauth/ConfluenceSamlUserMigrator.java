/*
 * Decides whether a Confluence user is a legacy SAML user by reading the boolean user property
 * createdFromSAMLSingleSignOn through UserAccessor. The AtlasUserAdapter goes to
 * AbstractSamlUserMigrator.
 */
package com.priritor.atlasplugins.samlsso.confluence.userauth;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.opensymphony.module.propertyset.PropertyException;
import com.opensymphony.module.propertyset.PropertySet;
import com.priritor.atlasplugins.samlsso.userauth.AbstractSamlUserMigrator;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@ConfluenceComponent
public class ConfluenceSamlUserMigrator extends AbstractSamlUserMigrator {
	private static final Logger logger = LoggerFactory.getLogger(ConfluenceSamlUserMigrator.class);

	private final UserAccessor userAccessor;

	@Autowired
	public ConfluenceSamlUserMigrator(AtlasUserAdapter atlasUserAdapter, @ConfluenceImport UserAccessor userAccessor) {
		super(atlasUserAdapter);
		this.userAccessor = userAccessor;
	}

	@Override
	public boolean isLegacySamlUser(@Nonnull String userid) {
		// An unknown user, a missing property set or a PropertyException all give false with only
		// a debug log, so callers cannot tell an unreadable user from one who is not a legacy SAML
		// user.
		final ConfluenceUser user = userAccessor.getUserByName(userid);
		if (user == null) {
			logger.debug("ConfluenceUser is null for userid {}.", userid);
			return false;
		}
		final PropertySet userProperties = userAccessor.getPropertySet(user);
		if (userProperties == null) {
			logger.debug("UserProperties for user {} are null.", userid);
			return false;
		}
		try {
			// Reads the flag straight from the user's property set, and its value is the result.
			return userProperties.getBoolean("createdFromSAMLSingleSignOn");
		} catch (final PropertyException e) {
			logger.debug("Could not read property {} from user {}.", "createdFromSAMLSingleSignOn", userid);
			return false;
		}
	}

}
