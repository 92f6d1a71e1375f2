/*
 * Adds a directory's auto-add groups to a user after SSO login, controlled by the directory
 * attribute that Crowd uses to sync group membership after a successful authentication. The
 * setting is read into ApplyAutoGroups and the user is looked up through AtlasUserAdapter. The
 * auto-add groups are merged with the user's current groups and written back in one update
 * together with a marker attribute, which lets FIRST_LOGIN mode add them only once. The directory
 * loader and CrowdService go to the base class.
 */
package com.priritor.atlasplugins.samlsso.confluence.userauth;

import com.atlassian.crowd.directory.loader.DirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.priritor.atlasplugins.samlsso.SAMLSSORuntimeException;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.userauth.AbstractRemoteDirectoryAdapter;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.commons.util.JSONUtil;
import de.priritor.commons.util.StringUtil;

import java.security.Principal;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@ConfluenceComponent
public class ConfluenceRemoteDirectoryAdapter extends AbstractRemoteDirectoryAdapter {
	private static final Logger logger = LoggerFactory.getLogger(ConfluenceRemoteDirectoryAdapter.class);

	/**
	 * Reads and updates users in a directory; both the lookup and the group update go through it.
	 */
	private final AtlasUserAdapter atlasUserAdapter;

	// Marks on a user that the directory's auto-add groups have already been added.
	public static final String AUTO_GROUPS_ADDED_ATTRIBUTE = "autoGroupsAdded";
	
	/**
	 * Crowd directory attribute key whose value readApplyAutoGroups maps to an ApplyAutoGroups
	 * mode.
	 */
	public static final String APPLY_AUTO_GROUPS_ATTRIBUTE = "crowd.sync.group.membership.after.successful.user.auth.enabled";

	/**
	 * FIRST_LOGIN comes from only_when_first_created, ALWAYS from true, and NEVER from a missing
	 * or any other value.
	 */
	public enum ApplyAutoGroups {
		FIRST_LOGIN,
		ALWAYS,
		NEVER
	}

	@Autowired
	public ConfluenceRemoteDirectoryAdapter(@ConfluenceImport DirectoryInstanceLoader directoryInstanceLoader,
	                                        @ConfluenceImport CrowdService crowdService,
	                                        AtlasUserAdapter atlasUserAdapter) {
		super(directoryInstanceLoader, crowdService);
		this.atlasUserAdapter = atlasUserAdapter;
	}

	@Nonnull
	public static ApplyAutoGroups readApplyAutoGroups(@Nonnull Directory directory) {
		// Comparisons are exact and case-sensitive, so TRUE or false both give NEVER. Only a
		// missing attribute produces a warning.
		String value = directory.getValue(APPLY_AUTO_GROUPS_ATTRIBUTE);
		if(value == null) {
			logger.warn("No value for directory attribute {} on directory {}:{}, returning NEVER", APPLY_AUTO_GROUPS_ATTRIBUTE, directory.getId(), directory.getName());
			return ApplyAutoGroups.NEVER;
		}
		if(value.equals("only_when_first_created")) {
			return ApplyAutoGroups.FIRST_LOGIN;
		}
		if(value.equals("true")) {
			return ApplyAutoGroups.ALWAYS;
		}
		return ApplyAutoGroups.NEVER;
	}

	@Override
	protected void assignDirectoryDefaultGroups(@Nonnull Principal principal, @Nonnull Directory directory, @Nonnull AuthenticationTracker tracker, boolean always) {
		if(logger.isDebugEnabled()) {
			logger.debug("assignDirectoryDefaultGroups is called for {} in directory {}, always is {}", principal.getName(), directory.getId(), always);
		}
		ApplyAutoGroups applyAutoGroups = readApplyAutoGroups(directory);
		logger.debug("Applying auto-add groups for directory {} is {}.", directory.getId(), applyAutoGroups);
		// A true always flag overrides a NEVER setting, so the groups are still applied.
		if(applyAutoGroups == ApplyAutoGroups.NEVER && always == false) {
			return;
		}
		// User exists, so find User
		// Read all user attributes to see if directory groups have
		// already been assigned.
		AtlasUserReference reference = AtlasUserReference
				.create("ATTR_NAME", principal.getName(), directory.getId());
		AtlasUserResult findResult = atlasUserAdapter
				.readFirstUniqueUser(reference);
		
		Optional<AtlasUser> existingUserOpt = findResult.getResultingUser();
		// A user who is not found only causes a warning; no exception is raised and no groups
		// change.
		if (!existingUserOpt.isPresent()) {
			if (logger.isWarnEnabled()) {
				logger.warn("Could not find user {} in directory {}, not assigning default directory groups.", 
						StringUtil.sanitize(principal.getName()), directory.getId());
			}
			return;
		}
		AtlasUser existingUser = existingUserOpt.get();
		List<String> defaultGroups = readAutoAddGroups(directory);
		Optional<String> groupsAddedOpt = existingUser.get(AUTO_GROUPS_ADDED_ATTRIBUTE);
		// "Attribut ist nicht gesetzt" ergibt false, "Attribut ist gesetzt und ist gleich 'true'" ergibt true
		boolean autoGroupsAdded = groupsAddedOpt.isPresent() && Boolean.parseBoolean(groupsAddedOpt.get());
		// NEVER has already returned unless always is set, so the mode here is FIRST_LOGIN. For
		// example, with FIRST_LOGIN, always false and a marker of true the method skips; with the
		// marker missing or false it adds the groups. ALWAYS or a true always flag re-adds the
		// groups on every call.
		if (always == false && applyAutoGroups != ApplyAutoGroups.ALWAYS && autoGroupsAdded == true) {
			if (logger.isDebugEnabled()) {
				logger.debug("Directory default groups {} are already added to {}.", String.join(",", defaultGroups), StringUtil.sanitize(principal.getName()));
			}
			return;
		}
		// Start adding groups
		final Set<String> groups = new HashSet<>(existingUser.getAttributeValues("ATTR_GROUPS"));
		groups.addAll(defaultGroups);
		// The marker is written in the same update as the groups, so a later FIRST_LOGIN call sees
		// it and skips.
		AtlasUser userToUpdate = AtlasUser.builder().findBy(reference)
				.with(AUTO_GROUPS_ADDED_ATTRIBUTE, true)
				.with("ATTR_GROUPS", groups)
				.with("ATTR_IS_IGNORE_ACTIVE_ON_UPDATE", true)
				.build();
		AtlasUserResult updateResult = atlasUserAdapter.update(userToUpdate);
		// A failed update is logged with the result as JSON and the method returns without
		// throwing.
		if (updateResult.getOperation() == AtlasUserResult.Operation.FAILED) {
			if (logger.isWarnEnabled()) {
				logger.warn("Updating directory default groups for {} failed: {}", StringUtil.sanitize(principal.getName()), JSONUtil.asJson(updateResult));
			}
			return;
		}
		logger.debug("Added directory default groups to user {}", StringUtil.sanitize(principal.getName()));
	}

	@Override
	protected boolean isFirstLogin(Principal principal) {
		throw new SAMLSSORuntimeException("isFirsLogin() should never be called in ConfluenceRemoteDirectoryAdapter", null);
	}
}
