// Example host: the URL of the host's login page, which returns to the given address after login.
package examplehost;

import com.atlassian.sal.api.auth.LoginUriProvider;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class HostLoginUriProvider implements LoginUriProvider {
    private final String baseUrl;

    public HostLoginUriProvider(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public URI getLoginUri(URI returnUri) {
        return URI.create(baseUrl + "/login?os_destination=" + URLEncoder.encode(returnUri.toString(), StandardCharsets.UTF_8));
    }
}
