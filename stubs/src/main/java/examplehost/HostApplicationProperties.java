// Example host: SAL's application properties: the product's name and version, and its base URL on this machine.
package examplehost;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

public class HostApplicationProperties implements ApplicationProperties {
    private final String product;
    private final String baseUrl;

    public HostApplicationProperties(String product, String baseUrl) {
        this.product = product;
        this.baseUrl = baseUrl;
    }

    @Override
    public String getBaseUrl(UrlMode urlMode) {
        // Both relative modes give an empty string in this stub, whereas a SAL host gives its
        // context path for them.
        return urlMode == UrlMode.RELATIVE || urlMode == UrlMode.RELATIVE_CANONICAL ? "" : baseUrl;
    }

    @Override
    public String getDisplayName() {
        return "Example " + product;
    }

    @Override
    public String getPlatformId() {
        switch (product) {
            case "confluence":
                return "conf";
            case "fecru":
                return "fisheye";
            default:
                return product;
        }
    }

    @Override
    public String getVersion() {
        return "9.4.0";
    }
}
