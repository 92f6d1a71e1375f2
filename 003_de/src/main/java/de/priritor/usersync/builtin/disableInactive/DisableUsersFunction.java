package de.priritor.usersync.builtin.disableInactive;

import de.priritor.atlasuser.api.exception.InvalidAtlasUserStateException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserFunction;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.usersync.api.SyncStatus;

import java.time.Duration;
import java.util.Date;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DisableUsersFunction implements AtlasUserFunction {

    private static final Logger logger = LoggerFactory.getLogger(DisableUsersFunction.class);

    private static final String ATTRIBUTE_LAST_AUTHENTICATION_TIMESTAMP = "lastAuthenticationTimestamp";

    private final long maxDurationSinceLastLogin;
    private final AtlasUserAdapter atlasUserAdapter;
    private final SyncStatus syncStatus;
    private final boolean deactivateUsersWithoutTimestamp;

    /**
     * @param maxDurationSinceLastLoginAsDaysOrSeconds The maximum duration since last authentication as days (e.g. 42)
     *                                                 or seconds (e.g. 42S)
     */
    DisableUsersFunction(
            final String maxDurationSinceLastLoginAsDaysOrSeconds,
            final AtlasUserAdapter atlasUserAdapter,
            final SyncStatus syncStatus,
            final boolean disableUsersWithoutTimestamp) {
        // calculate the allowed duration since last login as milliseconds
        if (maxDurationSinceLastLoginAsDaysOrSeconds.endsWith("S")) {
            maxDurationSinceLastLogin = (Long.parseLong(
                    maxDurationSinceLastLoginAsDaysOrSeconds.substring(
                            0,
                            maxDurationSinceLastLoginAsDaysOrSeconds.length() - 1))) * 1000;
            logger.debug(
                    "{} seconds is {} milliseconds",
                    maxDurationSinceLastLoginAsDaysOrSeconds,
                    maxDurationSinceLastLogin);
        } else {
            // this is not completely precise as DST can change the daylength
            maxDurationSinceLastLogin = (Long.parseLong(maxDurationSinceLastLoginAsDaysOrSeconds))
                    * 24 * 60 * 60 * 1000;
            logger.debug(
                    "{} days is {} milliseconds",
                    maxDurationSinceLastLoginAsDaysOrSeconds,
                    maxDurationSinceLastLogin);
        }
        this.atlasUserAdapter = atlasUserAdapter;
        this.syncStatus = syncStatus;
        this.deactivateUsersWithoutTimestamp = disableUsersWithoutTimestamp;
    }

    @Override
    public Optional<AtlasUserResult> apply(final AtlasUser atlasUser) {
        if (!atlasUser.isActive()) {
            return Optional.of(
                    AtlasUserResult.builder(atlasUser.getReference())
                            .inputUser(atlasUser)
                            .operation(AtlasUserResult.Operation.NONE)
                            .build());
        }

        if (Boolean.parseBoolean(atlasUser.get("ATTR_IS_SYSADMIN").orElse("false"))
                || Boolean.parseBoolean(atlasUser.get("ATTR_IS_ADMIN").orElse("false"))) {
            syncStatus.addMessage("Skipping admin or sysadmin " + atlasUser.getName());
            return Optional.of(
                    AtlasUserResult.builder(atlasUser.getReference())
                            .inputUser(atlasUser)
                            .operation(AtlasUserResult.Operation.NOT_MODIFIED)
                            .build());
        }

        final long now = new Date().getTime();

        String usedAttribute = null;

        String lastAuthenticatedString = "0";
        Optional<String> loginLastLoginMillisOptional = atlasUser.get("login.lastLoginMillis");
        Optional<String> lastAuthenticatedOptional = atlasUser.get("lastAuthenticated");
        Optional<String> lastAuthenticationTimestampOptional = atlasUser.get(ATTRIBUTE_LAST_AUTHENTICATION_TIMESTAMP);
        if (loginLastLoginMillisOptional.isPresent()) {
            lastAuthenticatedString = loginLastLoginMillisOptional.get();
            usedAttribute = "login.lastLoginMillis";
        } else if (lastAuthenticatedOptional.isPresent()) {
            lastAuthenticatedString = lastAuthenticatedOptional.get();
            usedAttribute = "lastAuthenticated";
        } else if (lastAuthenticationTimestampOptional.isPresent()) {
            lastAuthenticatedString = lastAuthenticationTimestampOptional.get();
            usedAttribute = ATTRIBUTE_LAST_AUTHENTICATION_TIMESTAMP;
        }

        long lastAuthenticatedMillis = Long.parseLong(lastAuthenticatedString);

        if (lastAuthenticatedMillis == 0 && !deactivateUsersWithoutTimestamp) {
            syncStatus.addMessage("User <" + atlasUser.getName()
                    + "> has no lastAuthenticated timestamp and deactivate users without timestamp is disabled. "
                    + "Therefore the user will not be disabled.");
            return Optional.of(
                    AtlasUserResult.builder(atlasUser.getReference())
                            .inputUser(atlasUser)
                            .operation(AtlasUserResult.Operation.NOT_MODIFIED)
                            .build());
        }

        long duration = now - lastAuthenticatedMillis;

        if (logger.isDebugEnabled()) {
            logger.debug(
                    "User {} has attribute {}={}. Time since last authenticated: {}",
                    atlasUser.getName(),
                    usedAttribute,
                    lastAuthenticatedString,
                    Duration.ofMillis(duration));
        }

        // disable the user if too long inactive
        if (duration > maxDurationSinceLastLogin && atlasUser.isActive()) {
            try {
                return Optional.of(
                        atlasUserAdapter.update(AtlasUser.builder()
                                .findBy(atlasUser.getReference())
                                .active(false)
                                .build()));
            } catch (InvalidAtlasUserStateException e) {
                return Optional.of(
                        AtlasUserResult.builder(atlasUser.getReference())
                                .errorType(AtlasUserResult.ErrorType.VALIDATION_FAILED)
                                .errorString(e.getMessage())
                                .build());
            }
        }
        return Optional.of(
                AtlasUserResult.builder(atlasUser.getReference())
                        .inputUser(atlasUser)
                        .operation(AtlasUserResult.Operation.NOT_MODIFIED)
                        .build());
    }

    public long getMaxDurationSinceLastLogin() {
        return maxDurationSinceLastLogin;
    }
}
