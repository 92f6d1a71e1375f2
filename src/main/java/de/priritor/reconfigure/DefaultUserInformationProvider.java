package de.priritor.reconfigure;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.LocaleResolver;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.sal.api.user.UserProfile;

import de.priritor.reconfigure.api.UserInformation;
import de.priritor.reconfigure.api.UserInformationProvider;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * Impl for {@link UserInformationProvider} which uses sal {@link TimeZoneManager} and {@link LocaleResolver}
 */
@Component
public class DefaultUserInformationProvider implements UserInformationProvider {

    private final TimeZoneManager timeZoneManager;
    private final LocaleResolver localeResolver;

    @Inject
    public DefaultUserInformationProvider(@ComponentImport TimeZoneManager timeZoneManager,
                                          @ComponentImport LocaleResolver localeResolver) {
        this.timeZoneManager = timeZoneManager;
        this.localeResolver = localeResolver;
    }

    @Override
    public UserInformation getUserInformation(UserProfile userProfile) {
        // A new UserInformationImpl is built on each call, so nothing about the profile is cached
        // here. Time zone and locale are resolved through the injected SAL services by that
        // object. An anonymous user (null profile) has no user information.
        return userProfile == null ? null : new UserInformationImpl(userProfile, timeZoneManager, localeResolver);
    }
}
