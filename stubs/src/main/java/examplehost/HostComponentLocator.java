// Example host: the component locator as a host component; its lookups answer from the host's context, which the host sets at start.
package examplehost;

import com.atlassian.sal.api.component.ComponentLocator;

public class HostComponentLocator extends ComponentLocator {
}
