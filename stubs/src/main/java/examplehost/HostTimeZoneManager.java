// Example host: the time zone of the current user; users of this host have no own zone, so it is the host's default zone.
package examplehost;

import com.atlassian.sal.api.timezone.TimeZoneManager;

import java.util.TimeZone;

public class HostTimeZoneManager implements TimeZoneManager {
    @Override
    public TimeZone getUserTimeZone() {
        return TimeZone.getDefault();
    }
}
