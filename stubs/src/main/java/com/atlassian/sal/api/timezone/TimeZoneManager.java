// Host stand-in: the time zone of the current user.
package com.atlassian.sal.api.timezone;

import java.util.TimeZone;

public interface TimeZoneManager {
    TimeZone getUserTimeZone();
}
