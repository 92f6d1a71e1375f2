// Host stand-in: Confluence's access mode (read-only mode on or off).
package com.atlassian.confluence.api.service.accessmode;

public interface AccessModeService {
    boolean isReadOnlyAccessModeEnabled();
}
