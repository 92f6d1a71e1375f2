// Example host: Confluence's access mode; read-only mode is off until a try turns it on.
package examplehost;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;

public class HostAccessModeService implements AccessModeService {
    private volatile boolean readOnly;

    public void setReadOnlyAccessModeEnabled(boolean readOnly) {
        this.readOnly = readOnly;
    }

    @Override
    public boolean isReadOnlyAccessModeEnabled() {
        return readOnly;
    }
}
