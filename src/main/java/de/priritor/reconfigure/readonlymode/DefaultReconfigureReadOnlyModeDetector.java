/*
 * Fills the detector role on Jira, Bitbucket, Bamboo and Fecru; Confluence gets its own detector.
 */
package de.priritor.reconfigure.readonlymode;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;

/**
 * For the hosts that have no read-only mode: it is never on.
 */
@JiraComponent
@BitbucketComponent
@BambooComponent
@FecruComponent
public class DefaultReconfigureReadOnlyModeDetector implements ReconfigureReadOnlyModeDetector {

    @Override
    public boolean isReadOnlyMode() {
        // Constant false, so callers always treat these hosts as writable.
        return false;
    }
}
