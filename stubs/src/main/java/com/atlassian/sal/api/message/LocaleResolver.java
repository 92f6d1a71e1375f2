// Host stand-in: the locale of a user.
package com.atlassian.sal.api.message;

import com.atlassian.sal.api.user.UserKey;

import java.util.Locale;

public interface LocaleResolver {
    Locale getLocale(UserKey userKey);
}
