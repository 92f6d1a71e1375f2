/*
 * Decides for each user whether the account has been inactive too long and, if so, hands it to the
 * inherited cleanup routine. The constructor turns the configured limit into milliseconds once.
 * apply then skips users already cleaned up, admins and sysadmins, and, unless enabled, users
 * without a login timestamp. It takes the first present of four login-time attributes, subtracts
 * it from the current time and compares the gap with the limit. Each path that returns records its
 * result in the status object passed in and returns that same result.
 */
package de.priritor.usersync.builtin.disableInactive;

import de.priritor.atlasuser.api.AtlasUserStatusObject;
import de.priritor.atlasuser.api.exception.InvalidAtlasUserStateException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserFunction;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.cleanup.CleanupBehaviour;
import de.priritor.usersync.api.cleanup.UserCleanup;

import java.time.Duration;
import java.util.Date;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CleanupInactiveUsersFunction extends UserCleanup implements AtlasUserFunction {
	private static final Logger logger = LoggerFactory.getLogger(CleanupInactiveUsersFunction.class);

	private static final String ATTRIBUTE_LAST_AUTHENTICATION_TIMESTAMP = "lastAuthenticationTimestamp";
	/**
	 * Inactivity limit in milliseconds, derived once in the constructor from the configured day or
	 * second count.
	 */
	private final long maxDurationSinceLastLogin;
	private final SyncStatus syncStatus;
	/**
	 * When false, users whose chosen timestamp is zero or absent are reported as NOT_MODIFIED
	 * instead of being cleaned up.
	 */
	private final boolean cleanupUsersWithoutTimestamp;


	public CleanupInactiveUsersFunction(@Nonnull String maxDurationSinceLastLoginAsDaysOrSeconds,
										@Nonnull AtlasUserAdapter atlasUserAdapter,
										@Nonnull SyncStatus syncStatus,
										boolean cleanupUsersWithoutTimestamp,
										CleanupBehaviour behaviour,
										boolean removeAllGroupAssignmentsOnCleanup) {
		super(behaviour, atlasUserAdapter, null, removeAllGroupAssignmentsOnCleanup);
		// A trailing upper-case S marks the value as seconds, so "90S" becomes 90 * 1000 = 90000
		// ms; anything else is read as days. A non-numeric value makes Long.parseLong throw
		// NumberFormatException out of the constructor.
		if(maxDurationSinceLastLoginAsDaysOrSeconds.endsWith("S")) {
			this.maxDurationSinceLastLogin = Long.parseLong(maxDurationSinceLastLoginAsDaysOrSeconds.substring(0, maxDurationSinceLastLoginAsDaysOrSeconds.length() - 1)) * 1000;

			logger.debug("{} seconds is {} milliseconds", maxDurationSinceLastLoginAsDaysOrSeconds, this.maxDurationSinceLastLogin);
		} else {
			// Days to milliseconds in long arithmetic: "30" gives 30 * 24 * 60 * 60 * 1000 =
			// 2592000000 ms.
			this.maxDurationSinceLastLogin = Long.parseLong(maxDurationSinceLastLoginAsDaysOrSeconds) * 24 * 60 * 60 * 1000;

			logger.debug("{} days is {} milliseconds", maxDurationSinceLastLoginAsDaysOrSeconds, this.maxDurationSinceLastLogin);
		}

		this.syncStatus = syncStatus;
		this.cleanupUsersWithoutTimestamp = cleanupUsersWithoutTimestamp;
	}

	@Override
	public Optional<AtlasUserResult> apply(AtlasUser atlasUser, AtlasUserStatusObject atlasUserStatusObject) {
		// Users already cleaned up are reported as NOT_MODIFIED, so a repeated run does not apply
		// the cleanup to them again.
		if(userIsAlreadyCleanedUp(atlasUser)) {
			AtlasUserResult atlasUserResult = AtlasUserResult.builder(atlasUser.getReference())
							.inputUser(atlasUser)
							.operation(AtlasUserResult.Operation.NOT_MODIFIED)
							.build();
			atlasUserStatusObject.add(atlasUserResult);
			return Optional.of(atlasUserResult);
		}

		// The flags are stored as strings, and a missing flag defaults to "false".
		// Boolean.parseBoolean treats anything other than a case-insensitive "true" as false, so
		// odd values count as non-admin.
		if (
				Boolean.parseBoolean((String) atlasUser.get("ATTR_IS_SYSADMIN").orElse("false")) ||
				Boolean.parseBoolean((String) atlasUser.get("ATTR_IS_ADMIN").orElse("false"))
		) {
			syncStatus.addMessage("Skipping admin or sysadmin <" + atlasUser.getName() + ">");
			AtlasUserResult atlasUserResult = AtlasUserResult.builder(atlasUser.getReference())
							.inputUser(atlasUser)
							.operation(AtlasUserResult.Operation.NOT_MODIFIED)
							.build();
			atlasUserStatusObject.add(atlasUserResult);
			return Optional.of(atlasUserResult);
		}

		// Current time in epoch milliseconds, the unit the stored timestamps are parsed in.
		long now = new Date().getTime();
		Optional<String> loginLastLoginMillisOptional = atlasUser.get("login.lastLoginMillis");
		Optional<String> lastAuthenticatedOptional = atlasUser.get("lastAuthenticated");
		Optional<String> lastAuthenticationTimestampOptional = atlasUser.get(ATTRIBUTE_LAST_AUTHENTICATION_TIMESTAMP);
		Optional<String> lastAuthConfluenceOptional = atlasUser.get("ATTR_CONFLUENCE_LAST_AUTHENTICATED");

		String lastAuthenticatedString;
		String usedAttribute;
		// Precedence is login.lastLoginMillis, then the Confluence attribute, then
		// lastAuthenticated, then lastAuthenticationTimestamp. Only the first present one is used,
		// even if a later one holds a newer time. With none present, "0" stands for no timestamp.
		if(loginLastLoginMillisOptional.isPresent()) {
			lastAuthenticatedString = loginLastLoginMillisOptional.get();
			usedAttribute = "login.lastLoginMillis";
		} else if(lastAuthConfluenceOptional.isPresent()) {
			lastAuthenticatedString = lastAuthConfluenceOptional.get();
			usedAttribute = "ATTR_CONFLUENCE_LAST_AUTHENTICATED";
		} else if(lastAuthenticatedOptional.isPresent()) {
			lastAuthenticatedString = lastAuthenticatedOptional.get();
			usedAttribute = "lastAuthenticated";
		} else if(lastAuthenticationTimestampOptional.isPresent()) {
			lastAuthenticatedString = lastAuthenticationTimestampOptional.get();
			usedAttribute = ATTRIBUTE_LAST_AUTHENTICATION_TIMESTAMP;
		} else {
			usedAttribute = null;
			lastAuthenticatedString = "0";
		}
		// A present but non-numeric value throws NumberFormatException out of apply, and no result
		// is recorded for that user.
		long lastAuthenticatedMillis = Long.parseLong(lastAuthenticatedString);

		// Zero means no timestamp, whether the attribute is absent or stored as 0. If cleanup of
		// such users is enabled, the code continues with duration equal to the full time since the
		// epoch, so the user is cleaned up unless the limit is longer than that.
		if(lastAuthenticatedMillis == 0 && !cleanupUsersWithoutTimestamp) {
			syncStatus.addMessage("User <" + atlasUser.getName() + "> has no lastAuthenticated timestamp and cleanup users without timestamp is disabled. Therefore the user will not be cleaned up.");
			AtlasUserResult atlasUserResult = AtlasUserResult.builder(atlasUser.getReference())
							.initialUser(atlasUser)
							.operation(AtlasUserResult.Operation.NOT_MODIFIED)
							.build();
			atlasUserStatusObject.add(atlasUserResult);
			return Optional.of(atlasUserResult);
		}

		long duration = now - lastAuthenticatedMillis;

		if(logger.isDebugEnabled()) {
			if (usedAttribute == null) {
				logger.debug("User {} has no last login attribute.", atlasUser.getName());
			} else {
				logger.debug("User {} has attribute {}={}. Time since last authenticated: {}", atlasUser.getName(), usedAttribute, lastAuthenticatedString, Duration.ofMillis(duration));
			}
		}

		// The comparison is strictly greater than the limit. With a 30-day limit of 2592000000 ms,
		// a login 31 days ago (2678400000 ms) triggers cleanup, but exactly 30 days does not.
		if(duration > maxDurationSinceLastLogin) {
			logger.debug("Duration since last login for user {} is {}, disabling as this is longer than {}", atlasUser.getName(), duration, maxDurationSinceLastLogin);
			try {
				// The inherited cleanup applies the configured behaviour. An
				// InvalidAtlasUserStateException is turned into a VALIDATION_FAILED result, so the
				// remaining users are still processed.
				AtlasUserResult atlasUserResult = super.cleanupUser(atlasUser);
				atlasUserStatusObject.add(atlasUserResult);
				return Optional.of(atlasUserResult);
			} catch (InvalidAtlasUserStateException e) {
				AtlasUserResult atlasUserResult = AtlasUserResult.builder(atlasUser.getReference())
								.errorType(AtlasUserResult.ErrorType.VALIDATION_FAILED)
								.errorString(e.getMessage())
								.build();
				atlasUserStatusObject.add(atlasUserResult);
				return Optional.of(atlasUserResult);
			}
		} else {
			logger.debug("Duration since last login for user {} is {}, NOT disabling as this is shorter than {}", atlasUser.getName(), duration, maxDurationSinceLastLogin);
			AtlasUserResult atlasUserResult = AtlasUserResult.builder(atlasUser.getReference())
							.initialUser(atlasUser)
							.operation(AtlasUserResult.Operation.NOT_MODIFIED)
							.build();
			atlasUserStatusObject.add(atlasUserResult);
			return Optional.of(atlasUserResult);
		}
	}
}
