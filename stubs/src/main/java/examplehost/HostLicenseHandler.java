// Example host: the host product's licence data; its server id is made at start.
package examplehost;

import com.atlassian.sal.api.license.LicenseHandler;

import java.security.SecureRandom;

public class HostLicenseHandler implements LicenseHandler {
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private final String serverId;

    public HostLicenseHandler() {
        // The id is random on every start, whereas a product's server id stays the same.
        SecureRandom random = new SecureRandom();
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            id.append(i > 0 && i % 4 == 0 ? "-" : "").append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        this.serverId = id.toString();
    }

    @Override
    public String getServerId() {
        return serverId;
    }
}
