/*
 * Snapshots a user's key, name, full name, email, time zone ID and locale as strings at
 * construction, so the getters return fixed values that Jackson can serialise.
 */
package de.priritor.reconfigure;

import com.atlassian.sal.api.message.LocaleResolver;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.sal.api.user.UserProfile;

import de.priritor.reconfigure.api.UserInformation;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class UserInformationImpl implements UserInformation {

	private final String userKey;
	private final String userName;
	private final String userFullName;
	private final String userEmail;
	private final String userTimezone;
	private final String userLocale;

	public UserInformationImpl(UserProfile userProfile, TimeZoneManager timeZoneManager,
			LocaleResolver localeResolver) {
		// Every value is read once here, so later changes to the profile or its settings are not
		// reflected.
		this.userKey = userProfile.getUserKey().toString();
		this.userName = userProfile.getUsername();
		this.userFullName = userProfile.getFullName();
		this.userEmail = userProfile.getEmail();
		// getUserTimeZone takes no user argument, unlike the locale lookup below, which is
		// resolved for the given profile's key.
		this.userTimezone = timeZoneManager.getUserTimeZone().getID();
		this.userLocale = localeResolver.getLocale(userProfile.getUserKey()).toString();
	}

	@Override
	public String getUserKey() {
		return userKey;
	}

	@Override
	public String getUserName() {
		return userName;
	}

	@Override
	public String getUserFullName() {
		return userFullName;
	}

	@Override
	public String getUserEmail() {
		return userEmail;
	}

	@Override
	public String getUserTimezone() {
		return userTimezone;
	}

	@Override
	public String getUserLocale() {
		return userLocale;
	}
}
