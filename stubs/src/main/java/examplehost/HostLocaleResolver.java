// Example host: the locale of a user; users of this host have no own locale, so it is the host's default locale.
package examplehost;

import com.atlassian.sal.api.message.LocaleResolver;
import com.atlassian.sal.api.user.UserKey;

import java.util.Locale;

public class HostLocaleResolver implements LocaleResolver {
    @Override
    public Locale getLocale(UserKey userKey) {
        return Locale.getDefault();
    }
}
