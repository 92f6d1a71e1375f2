// Example host: the issue tracker's product licences; the example has none installed, so no application is licensed.
package examplehost;

import com.atlassian.jira.bc.license.JiraLicenseService;
import com.atlassian.jira.license.LicenseDetails;

import java.util.ArrayList;
import java.util.List;

public class HostJiraLicenseService implements JiraLicenseService {
    private final List<LicenseDetails> licenses = new ArrayList<>();

    @Override
    public Iterable<LicenseDetails> getLicenses() {
        return licenses;
    }
}
