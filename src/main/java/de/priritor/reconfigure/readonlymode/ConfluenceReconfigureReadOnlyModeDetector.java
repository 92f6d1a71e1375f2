/*
 * On Confluence, reports read-only mode by asking the imported access mode service each time. The
 * answer follows changes made while the application runs.
 */
package de.priritor.reconfigure.readonlymode;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;

import javax.inject.Inject;

/**
 * Asks Confluence's access mode service whether read-only mode is on.
 */
@ConfluenceComponent
public class ConfluenceReconfigureReadOnlyModeDetector implements ReconfigureReadOnlyModeDetector {

    private final AccessModeService accessModeService;

    @Inject
    public ConfluenceReconfigureReadOnlyModeDetector(@ConfluenceImport final AccessModeService accessModeService) {
        this.accessModeService = accessModeService;
    }

    @Override
    public boolean isReadOnlyMode() {
        // Queried fresh on every call; no result is cached.
        return accessModeService.isReadOnlyAccessModeEnabled();
    }
}
