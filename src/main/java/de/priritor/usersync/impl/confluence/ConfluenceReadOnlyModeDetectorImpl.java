/*
 * Reports Confluence's read-only mode by delegating to the access mode service, which is imported
 * from Confluence and injected once through the constructor. Each call asks the service again, so
 * a change of mode shows up on the next check without any caching here.
 */
package de.priritor.usersync.impl.confluence;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;

import de.priritor.usersync.api.ConfluenceReadOnlyModeDetector;

import javax.inject.Inject;

/**
 * Asks Confluence's access mode service whether read-only mode is on; the other products use
 * {@link de.priritor.usersync.impl.NoOpConfluenceReadOnlyModeDetector}.
 */
@ConfluenceComponent
public class ConfluenceReadOnlyModeDetectorImpl implements ConfluenceReadOnlyModeDetector {

    private final AccessModeService accessModeService;

    @Inject
    public ConfluenceReadOnlyModeDetectorImpl(@ConfluenceImport final AccessModeService accessModeService) {
        this.accessModeService = accessModeService;
    }

    @Override
    public boolean isReadOnlyMode() {
        // No state is kept; the answer is whatever the service reports at the time of the call.
        return accessModeService.isReadOnlyAccessModeEnabled();
    }
}
