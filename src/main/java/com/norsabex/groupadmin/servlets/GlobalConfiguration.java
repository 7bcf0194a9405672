/*
 * Serves the administration page for delegated group management, and only logged-in administrators
 * can see it. Each GET first checks the plugin license through the license manager. A missing or
 * failing license renders an error template with a readable message. A usable license loads the
 * page's web resources and renders the main template with the groups from the delegation service.
 * Both templates get the support bar HTML, and a Soy rendering failure is logged and answered with
 * status 500.
 */
package com.norsabex.groupadmin.servlets;

import com.atlassian.sal.api.user.UserManager;
import com.atlassian.soy.renderer.SoyException;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.norsabex.general.support.SupportBarService;
import com.norsabex.groupadmin.ao.DelegationService;

import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalConfiguration extends HttpServlet {

    private static final long serialVersionUID = -6871000211022257460L;

    private final SoyTemplateRenderer soyTemplateRenderer;
    private final PageBuilderService pageBuilderService;
    private final SupportBarService supportBarService;
    private final PluginLicenseManager pluginLicenseManager;
    private final UserManager userManager;
    private final DelegationService delegationService;

    private static final Logger logger = LoggerFactory.getLogger(GlobalConfiguration.class);

    public GlobalConfiguration(SoyTemplateRenderer soyTemplateRenderer, PageBuilderService pageBuilderService,
                               SupportBarService supportBarService, PluginLicenseManager pluginLicenseManager,
                               UserManager userManager, DelegationService delegationService) {
        this.soyTemplateRenderer = soyTemplateRenderer;
        this.pageBuilderService = pageBuilderService;
        this.supportBarService = supportBarService;
        this.pluginLicenseManager = pluginLicenseManager;
        this.userManager = userManager;
        this.delegationService = delegationService;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Anonymous requests get 404 rather than a login prompt, so to them the page looks absent.
        if (userManager.getRemoteUser() == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        // Logged-in users without admin rights get the same 404 as anonymous ones.
        if (!userManager.isAdmin(userManager.getRemoteUserKey())) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        // This value can be replaced further down. It reaches the template unchanged only while no
        // delegation group exists.
        String start = req.getParameter("start");

        Map<String, Object> context = new WeakHashMap<String, Object>();
        // The support bar goes into the context before the license check, so both the main page
        // and the error page can show it.
        context.put("supportBar", supportBarService.getHtml());

        try {
            resp.setContentType("text/html");
            String licenseMessage = null;

            // Validate license first
            if (pluginLicenseManager.getLicense() != null && pluginLicenseManager.getLicense().isDefined()) {
                // getLicense returns an optional. The error mapping runs only when a license is
                // present, is invalid and reports an error. A present license that is valid, or
                // invalid without a reported error, leaves licenseMessage null and the full page
                // is rendered.
                if (pluginLicenseManager.getLicense().get() != null &&
                        (!pluginLicenseManager.getLicense().get().isValid()
                                && pluginLicenseManager.getLicense().get().getError().isDefined())) {

                    // Error names are matched case-insensitively against known enum constants. For
                    // example, an expired license carries the EXPIRED name and gets the renewal
                    // message.
                    if (pluginLicenseManager.getLicense().get().getError().get().name().equalsIgnoreCase(LicenseError.EXPIRED.toString())) {
                        licenseMessage = "License has expired. Please visit the Atlassian Marketplace to renew";
                    } else if (pluginLicenseManager.getLicense().get().getError().get().name().equalsIgnoreCase(LicenseError.TYPE_MISMATCH.toString())) {
                        licenseMessage = "Add-on License Type does not match product license type";
                    } else if (pluginLicenseManager.getLicense().get().getError().get().name().equalsIgnoreCase(LicenseError.USER_MISMATCH.toString())) {
                        licenseMessage = "User count for add-on license does not match product license user count";
                    } else if (pluginLicenseManager.getLicense().get().getError().get().name().equalsIgnoreCase(LicenseError.VERSION_MISMATCH.toString())) {
                        licenseMessage = "Version mismatch for license";
                    } else {
                        // Any other error falls back to its raw enum constant name as the message.
                        licenseMessage = pluginLicenseManager.getLicense().get().getError().get().name();
                    }
                }
            } else {
                // Reached when the license manager has no license defined at all.
                licenseMessage = "Delegated Group Management requires a license in order to function. No valid license was found.";
            }

            // A null message means the license check passed.
            if (licenseMessage == null) {
                // The general and plugin-specific resources are required before rendering so the
                // page assembler can include them in the rendered output.
                pageBuilderService.assembler().resources().requireWebResource(pluginLicenseManager.getPluginKey() + ":atl.general");
                pageBuilderService.assembler().resources().requireWebResource(pluginLicenseManager.getPluginKey() + ":delegated-group-admin-resources").requireContext("delegated-group-admin");

                // Once at least one delegation group exists, start is forced to "no". For example,
                // a count of 3 overrides start=yes from the query string. With a count of 0 the
                // request value, possibly null, is passed through.
                if (delegationService.getDelegationGroupCount() > 0) {
                    start = "no";
                }
                context.put("start", start);
                context.put("groups", delegationService.getAllGroups());
                // Render up template
                soyTemplateRenderer.render(resp.getWriter(),
                        pluginLicenseManager.getPluginKey() + ":delegated-group-admin-resources",
                        "norsabex.templates.delegatedgroups.renderPage", context
                );
            } else {
                // The error page gets only the message and the support bar, with no groups or
                // start flag.
                context.put("licenseMessage", licenseMessage);
                soyTemplateRenderer.render(resp.getWriter(),
                        pluginLicenseManager.getPluginKey() + ":delegated-group-admin-resources",
                        "norsabex.templates.delegatedgroups.errorPage", context
                );
            }

        } catch (SoyException soyException) {
            // Rendering failures are logged with their stack trace and answered with status 500
            // instead of being rethrown.
            logger.error("Error rendering " + soyException.getMessage());
            soyException.printStackTrace();
            resp.setStatus(500);
        }
    }
}
