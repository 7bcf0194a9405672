/*
 * Admin-only page for global settings: statistics sending, excluded groups and a domain whitelist.
 * doGet checks access, then the licence, then renders either the configuration template filled
 * from global plugin settings or an error page carrying the licence message. doPost runs the same
 * access checks, writes each submitted field to the same setting keys that doGet reads, posts an
 * analytics event when statistics are turned off, and ends by calling doGet so the response shows
 * the stored values.
 */
package com.norsabex.groupadmin.servlets;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.web.context.HttpContext;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.galdalin.common.analytics.util.AnalyticEvent;
import com.norsabex.general.support.SupportBarService;
import com.norsabex.groupadmin.Constants;
import com.norsabex.groupadmin.analytics.DelGroupsAnalytics;
import com.norsabex.groupadmin.analytics.EventType;

import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet is for general configuration
 *
 */
@SuppressWarnings("PackagePrivateField")
public class GeneralConfigurationServlet extends HttpServlet
{
    private final SoyTemplateRenderer soyTemplateRenderer;
    private final PageBuilderService pageBuilderService;
    private final SupportBarService supportBarService;
    private final PluginLicenseManager pluginLicenseManager;
    private final UserManager userManager;
    private final PluginSettingsFactory pluginSettingsFactory;
    /**
     * Supplies the current request's context path to the template in doGet.
     */
    private final HttpContext httpContext;
    private final DelGroupsAnalytics delGroupsAnalytics;

    public GeneralConfigurationServlet(SoyTemplateRenderer soyTemplateRenderer, PageBuilderService pageBuilderService, SupportBarService supportBarService, PluginLicenseManager pluginLicenseManager, UserManager userManager, PluginSettingsFactory pluginSettingsFactory, HttpContext httpContext,
                                       DelGroupsAnalytics delGroupsAnalytics)
    {
        this.soyTemplateRenderer = soyTemplateRenderer;
        this.pageBuilderService = pageBuilderService;
        this.supportBarService = supportBarService;
        this.pluginLicenseManager = pluginLicenseManager;
        this.userManager = userManager;
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.httpContext = httpContext;
        this.delGroupsAnalytics = delGroupsAnalytics;
    }

    /**
     * Anonymous users and non-admins both get 404 rather than 403, the same as in doGet.
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        if (userManager.getRemoteUser() == null) {
            resp.sendError(404);
            return;
        }
        if (!userManager.isAdmin(userManager.getRemoteUserKey()))
        {
            resp.sendError(404);
            return;
        }

        String sendStatistics = req.getParameter("sendStatistics");
        // An absent parameter is stored as "off", so a form that omits the field turns statistics
        // off.
        sendStatistics = sendStatistics == null ? "off" : sendStatistics;
        pluginSettingsFactory.createGlobalSettings().put("norsabex.delegated.group.global.configuration.analytics", sendStatistics);

        // The event is posted on every save that leaves statistics off, even if they were already
        // off. Turning them on posts nothing here.
        if(sendStatistics.equalsIgnoreCase("off")){

            Map<String, Object> eventDataMap = new WeakHashMap<>();
            Map<String, Object> configMap = new WeakHashMap<>();
            configMap.put("sendStatistics", false);
            eventDataMap.put(AnalyticEvent.TYPE_ATTRIBUTE, EventType.GENERAL_CONFIG.toString());
            eventDataMap.put(AnalyticEvent.SETTINGS_ATTRIBUTE, configMap);
            delGroupsAnalytics.postEventInfo(EventType.GENERAL_CONFIG, eventDataMap);
        }

        // Stored as received, so a missing parameter stores null.
        String excludeGroups = req.getParameter("excludeGroupsSelector");
        pluginSettingsFactory.createGlobalSettings().put("norsabex.delegated.group.global.configuration.excludeGroups", excludeGroups);

        String whiteListOnOff = req.getParameter("whiteListOnOff");
        pluginSettingsFactory.createGlobalSettings().put("norsabex.delegated.group.global.configuration.whiteListOnOff", whiteListOnOff);
        String whiteListedDomains = req.getParameter("whiteListedDomains");
        // Domains are kept only while the whitelist is on. A null or any-case "off" value stores
        // an empty string instead, e.g. "OFF" clears the domain list.
        pluginSettingsFactory.createGlobalSettings().put("norsabex.delegated.group.global.configuration.whiteListedDomains", whiteListOnOff != null && !whiteListOnOff.equalsIgnoreCase("off") ? whiteListedDomains : "");
        String whitelistRadio = req.getParameter("whitelistRadio");
        pluginSettingsFactory.createGlobalSettings().put("norsabex.delegated.group.global.configuration.whitelist.whitelistRadio", whitelistRadio);

        // Re-rendering through doGet repeats the access checks and the licence check, so an
        // unlicensed instance still saves the settings but then shows the error page.
        doGet(req, resp);
   }


    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {
        if (userManager.getRemoteUser() == null)
        {
            res.sendError(404);
            return;
        }
        if (!userManager.isAdmin(userManager.getRemoteUserKey()))
        {
            res.sendError(404);
            return;
        }
        String licenseMessage = null;
        // A licence that is absent or undefined stops rendering before any resources are loaded.
        if (pluginLicenseManager.getLicense() == null || !pluginLicenseManager.getLicense().isDefined())
        {
            licenseMessage = "Delegated Group Management requires a license in order to function. No valid license was found.";
        }
        else
        {
            // A message is chosen only for an invalid licence that reports an error; a valid
            // licence leaves licenseMessage null. Errors are matched by comparing the enum name to
            // each known LicenseError, ignoring case.
            if (pluginLicenseManager.getLicense().get() != null && !pluginLicenseManager.getLicense().get().isValid() && pluginLicenseManager.getLicense().get().getError().isDefined())
            {
                if (pluginLicenseManager.getLicense().get().getError().get().name().equalsIgnoreCase(LicenseError.EXPIRED.toString()))
                {
                    licenseMessage = "License has expired. Please visit the Atlassian Marketplace to renew";
                }
                else if (pluginLicenseManager.getLicense().get().getError().get().name().equalsIgnoreCase(LicenseError.TYPE_MISMATCH.toString()))
                {
                    licenseMessage = "Add-on License Type does not match product license type";
                }
                else if (pluginLicenseManager.getLicense().get().getError().get().name().equalsIgnoreCase(LicenseError.USER_MISMATCH.toString()))
                {
                    licenseMessage = "User count for add-on license does not match product license user count";
                }
                else if (pluginLicenseManager.getLicense().get().getError().get().name().equalsIgnoreCase(LicenseError.VERSION_MISMATCH.toString()))
                {
                    licenseMessage = "Version mismatch for license";
                }
                else
                {
                    // Errors not matched above are shown by their raw enum name.
                    licenseMessage = pluginLicenseManager.getLicense().get().getError().get().name();
                }

            }
        }

        Map<String, Object> context = new WeakHashMap<>();
        if (licenseMessage == null)
        {
            // Exceptions from loading resources or rendering are handed to the container as a
            // ServletException, which reports them with an error status.
            try
            {
                // The web resources and context must be required before rendering, so the page's
                // scripts and styles are included.
                pageBuilderService.assembler().resources().requireWebResource(pluginLicenseManager.getPluginKey() + ":" + "atl.general");
                pageBuilderService.assembler().resources().requireWebResource(pluginLicenseManager.getPluginKey() + ":" + "delegated-group-admin-resources").requireContext("delegated-group-admin");
                context.put("supportBar", supportBarService.getHtml());

                // Unset values get defaults: statistics CAPTURE_ANALYTICS_ON, as in
                // GeneralConfigServiceImpl, whitelist "off", domains and radio empty.
                // excludeGroups goes through unchanged and may be null.
                String sendStatistics = (String) pluginSettingsFactory.createGlobalSettings().get("norsabex.delegated.group.global.configuration.analytics");
                context.put("sendStatistics", sendStatistics==null ? Constants.CAPTURE_ANALYTICS_ON : sendStatistics);
                context.put("contextPath", httpContext.getRequest().getContextPath());

                String excludeGroups =(String) pluginSettingsFactory.createGlobalSettings().get("norsabex.delegated.group.global.configuration.excludeGroups");
                context.put("excludeGroups", excludeGroups);

                String whiteListOnOff =(String) pluginSettingsFactory.createGlobalSettings().get("norsabex.delegated.group.global.configuration.whiteListOnOff");
                context.put("whiteListOnOff", whiteListOnOff==null ? "off" : whiteListOnOff);

                String whiteListedDomains =(String) pluginSettingsFactory.createGlobalSettings().get("norsabex.delegated.group.global.configuration.whiteListedDomains");
                context.put("whiteListedDomains", whiteListedDomains==null ? "" : whiteListedDomains);

                // The stored whitelistRadio value reaches the template under the name
                // includeOrExclude.
                String includeOrExclude =(String) pluginSettingsFactory.createGlobalSettings().get("norsabex.delegated.group.global.configuration.whitelist.whitelistRadio");
                context.put("includeOrExclude", includeOrExclude==null ? "" : includeOrExclude);

                // The content type is set before getWriter is called, so the writer's encoding
                // follows it.
                res.setContentType("text/html");
                soyTemplateRenderer
                        .render(res.getWriter(), pluginLicenseManager.getPluginKey() + ":" + "delegated-group-admin-resources", "norsabex.templates.delegatedgroups.general.configurations.renderConfig", context);
            }
            catch (Exception e)
            {
                throw new ServletException(e);
            }
        }
        else
        {
            // The error page is rendered outside the try block, so exceptions here are not wrapped
            // in ServletException.
            context.put("licenseMessage", licenseMessage);
            soyTemplateRenderer
                    .render(res.getWriter(), pluginLicenseManager.getPluginKey() + ":" + "delegated-group-admin-resources", "norsabex.templates.delegatedgroups.errorPage", context);
        }        
    }
}
