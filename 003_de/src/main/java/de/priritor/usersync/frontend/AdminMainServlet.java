/*
 * Serves the admin main page: it adds the count of legacy sync status records and whether the wiki
 * is in read-only mode to the shared template context. It then hands off to the base template
 * servlet for the privilege check, license data and rendering.
 */
package de.priritor.usersync.frontend;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;

import de.priritor.licensechecker.LicenseChecker;
import de.priritor.usersync.api.ConfluenceReadOnlyModeDetector;
import de.priritor.usersync.api.SyncStatusRepository;
import de.priritor.usersync.rest.PrivilegeChecker;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Builds the base servlet with a fixed template path. The two injected services are kept only to
 * fill page-specific context entries on each GET.
 */
@Named(value = "adminMainServlet")
public class AdminMainServlet extends RenderVmTemplateServlet {

    private final SyncStatusRepository syncStatusRepository;
    private final ConfluenceReadOnlyModeDetector confluenceReadOnlyModeDetector;

    @Inject
    public AdminMainServlet(PrivilegeChecker privilegeChecker,
                            @ComponentImport TemplateRenderer templateRenderer,
                            LicenseChecker licenseChecker,
                            SyncStatusRepository syncStatusRepository,
                            ConfluenceReadOnlyModeDetector confluenceReadOnlyModeDetector) {

        super(privilegeChecker, templateRenderer, "usersync-web/admin/main/index.vm", licenseChecker);
        this.syncStatusRepository = syncStatusRepository;
        this.confluenceReadOnlyModeDetector = confluenceReadOnlyModeDetector;
    }


    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        // Both lookups run before super.doGet, so they happen even when the privilege check there
        // then answers 403. They must come first because super.doGet renders the context it is
        // given.
        context.put("legacySyncStatusCount", syncStatusRepository.countLegacySyncStatus());
        context.put("readonlymode", confluenceReadOnlyModeDetector.isReadOnlyMode());
        super.doGet(request, response);
    }

}
