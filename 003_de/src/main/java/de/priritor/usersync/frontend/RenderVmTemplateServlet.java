/*
 * Base class for admin pages that render one Velocity template. On GET it sets no-cache headers
 * and checks the caller's privileges, answering 403 and stopping on failure. Otherwise it adds the
 * license status, the updateOnLogin flag and the OAuth result parameters to a context map and
 * renders the fixed template path into the response. Subclasses put their own entries into the
 * shared context and then call super.doGet, which renders them along with the base entries.
 */
package de.priritor.usersync.frontend;

import com.atlassian.templaterenderer.TemplateRenderer;

import de.priritor.licensechecker.LicenseChecker;
import de.priritor.licensechecker.LicenseStatus;
import de.priritor.usersync.rest.InsufficientUserPrivilegeException;
import de.priritor.usersync.rest.PrivilegeChecker;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class RenderVmTemplateServlet extends HttpServlet {

    private final PrivilegeChecker privilegeChecker;
    private final TemplateRenderer templateRenderer;
    private final String templatePath;
    /**
     * Protected so subclasses can add entries before calling super.doGet. One map lives for the
     * whole servlet instance and is reused on every request.
     */
    protected final Map<String, Object> context;
    private final LicenseChecker licenseChecker;


    /**
     * Package-private, so only servlets in this package can extend it. The template path is fixed
     * per subclass here.
     */
    RenderVmTemplateServlet(final PrivilegeChecker privilegeChecker,
                            final TemplateRenderer templateRenderer,
                            String templatePath,
                            LicenseChecker licenseChecker) {
        this.privilegeChecker = privilegeChecker;
        this.templateRenderer = templateRenderer;
        this.templatePath = templatePath;
        this.context = new HashMap<>();
        this.licenseChecker = licenseChecker;
    }

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {

        response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");


        try {
            // Runs before anything is added to the context. On failure it answers 403 and returns
            // without rendering.
            privilegeChecker.checkPrivileges(request);
        } catch (InsufficientUserPrivilegeException e) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
            return;
        }

        LicenseStatus licenseStatus = licenseChecker.checkLicense();
        context.put("licensed", licenseStatus.isLicensed());
        context.put("licenseMessage", licenseStatus.getMessage());
        context.put("updateOnLogin", Boolean.parseBoolean(PluginProperties.get("updateOnLogin")));
        context.put("oauthstatus", request.getParameter("oauthstatus"));
        context.put("oauthmsg", request.getParameter("oauthmsg"));
        context.put("oauthdesc", request.getParameter("oauthdesc"));


        // Set before getWriter is called, so the writer uses UTF-8.
        response.setContentType("text/html;charset=utf-8");


        templateRenderer.render(templatePath, context, response.getWriter());
    }
}
