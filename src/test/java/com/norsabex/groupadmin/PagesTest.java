/*
 * Checks the plugin's servlet pages on a licensed host: the admin page, both admin pages under
 * each licence error, and saving the general configuration through its form. It also covers the
 * getting-started pages and the update page that re-adds legacy delegation records. Non-admins get
 * 404 from the guarded pages. One test runs GettingStartedServlet in a separate embedded Jetty
 * server that fetches its remote content from the host on PORT. c1_c2 restores LICENSE in a
 * finally block, and c2 resets two settings at its end.
 */
package com.norsabex.groupadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.plugin.web.WebInterfaceManager;
import com.atlassian.sal.api.net.RequestFactory;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.norsabex.general.servlet.GettingStartedServlet;
import com.norsabex.groupadmin.ao.DelegationService;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.BeforeClass;
import org.junit.Test;

/** The pages of JOBS.md C1-C5. */
public class PagesTest extends HostTestSupport {
    private static final String SERVLET = "/plugins/servlet/";

    @BeforeClass
    public static void start() throws Exception {
        startHost(true);
    }

    @Test
    public void c1_adminPageListsTheGroupsThatMayBeDelegated() throws Exception {
        Reply page = get(SERVLET + "delegated-groups/admin", "admin");
        assertEquals(200, page.status);
        assertTrue(page.body, page.body.contains("<li>team-e</li>"));
        // Non-admins and anonymous users get 404, not 403.
        assertEquals(404, get(SERVLET + "delegated-groups/admin", "paul").status);
        assertEquals(404, get(SERVLET + "delegated-groups/admin", null).status);
    }

    @Test
    public void c1_c2_licenceMessagesOfBothAdminPages() throws Exception {
        // Each pair is a LicenseError name and the text the page must show. EDITION_MISMATCH shows
        // its own name, and a null licence shows the no-licence message.
        String[][] messages = {
                {"EXPIRED", "License has expired"},
                {"TYPE_MISMATCH", "Add-on License Type does not match product license type"},
                {"USER_MISMATCH", "User count for add-on license does not match"},
                {"VERSION_MISMATCH", "Version mismatch for license"},
                {"EDITION_MISMATCH", "EDITION_MISMATCH"},
                {null, "requires a license in order to function"}};
        try {
            for (String[] message : messages) {
                // Swapped while the host runs; TestLicenseManager hands the new value to the next
                // request.
                LICENSE.license = message[0] == null ? null : new TestLicense(LicenseError.valueOf(message[0]));
                for (String page : new String[]{"delegated-groups/admin", "delegated-groups/general-configuration"}) {
                    Reply reply = get(SERVLET + page, "admin");
                    assertTrue(page + ": " + reply, reply.body.contains(message[1]));
                    // Under a licence problem, neither page shows its normal content.
                    assertFalse(reply.body.contains("may be delegated") || reply.body.contains("name=\"sendStatistics\""));
                }
            }
        } finally {
            // Back to a valid licence so later tests see a licensed host.
            LICENSE.license = new TestLicense(null);
        }
    }

    @Test
    public void c2_generalConfigurationShowsAndSavesTheSettings() throws Exception {
        String path = SERVLET + "delegated-groups/general-configuration";
        Reply page = get(path, "admin");
        // The statistics box starts ticked.
        assertTrue(page.body, page.body.contains("name=\"sendStatistics\" value=\"on\" checked"));

        // The domains are sent with whiteListOnOff=on, and the reply page shows the saved values.
        page = form(path, "admin", "sendStatistics=on&excludeGroupsSelector=team-f&whiteListOnOff=on"
                + "&whiteListedDomains=example.com&whitelistRadio=include");
        assertTrue(page.body, page.body.contains("name=\"excludeGroupsSelector\" size=\"60\" value=\"team-f\""));
        assertTrue(page.body.contains("value=\"example.com\""));
        assertTrue(page.body.contains("value=\"include\" checked"));
        PluginSettings settings = host.component(PluginSettingsFactory.class).createGlobalSettings();
        assertEquals("on", settings.get("norsabex.delegated.group.global.configuration.analytics"));

        // Without the switch the domains are cleared, and an unticked box stores "off".
        page = form(path, "admin", "excludeGroupsSelector=team-f&whiteListedDomains=example.com&whitelistRadio=include");
        assertEquals("off", settings.get("norsabex.delegated.group.global.configuration.analytics"));
        assertEquals("", settings.get("norsabex.delegated.group.global.configuration.whiteListedDomains"));
        assertFalse(page.body.contains("name=\"sendStatistics\" value=\"on\" checked"));
        // A post by a non-admin is refused with 404.
        assertEquals(404, form(path, "paul", "sendStatistics=on").status);
        // Puts back the analytics value and drops the excluded group for later tests.
        settings.put("norsabex.delegated.group.global.configuration.analytics", "on");
        settings.put("norsabex.delegated.group.global.configuration.excludeGroups", null);
    }

    @Test
    public void c3_gettingStartedPageForTheProduct() throws Exception {
        Reply page = get(SERVLET + "delegated-groups/getting-started", "admin");
        // The page text names the running product.
        assertTrue(page.body, page.body.contains(isJira() ? "for Jira" : "for Confluence"));
        assertEquals(404, get(SERVLET + "delegated-groups/getting-started", "paul").status);
    }

    @Test
    public void c4_gettingStartedFromTheLocalPanelsWithoutRemoteContent() throws Exception {
        Reply page = get(SERVLET + "norsabex/getting-started", "admin");
        assertTrue(page.body, page.body.contains("Administrators delegate groups to owner users and owner groups"));
    }

    @Test
    public void c4_gettingStartedFromRemoteContentWhereTheServerHasIt() throws Exception {
        // Port 0 picks a free port, which is read back from the connector once the server has
        // started.
        Server server = new Server(0);
        ServletContextHandler handler = new ServletContextHandler();
        // Built from the host's components; baseUrl points the remote content at a path served by
        // the host on PORT.
        ServletHolder holder = new ServletHolder(new GettingStartedServlet(host.component(WebInterfaceManager.class),
                host.component(TemplateRenderer.class), host.component(RequestFactory.class)));
        holder.setInitParameter("pluginKey", PLUGIN_KEY);
        holder.setInitParameter("version", "1.0.0");
        holder.setInitParameter("baseUrl", "http://localhost:" + PORT + "/standin/getting-started/");
        handler.addServlet(holder, "/getting-started");
        server.setHandler(handler);
        server.start();
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        try (InputStream in = new URL("http://localhost:" + port + "/getting-started").openStream()) {
            // The \A delimiter makes the scanner return the whole stream as one token.
            String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            // The content server holds a page for the Jira key only; Confluence falls back to its panels.
            assertEquals(isJira(), page.contains("norsabex-remote-getting-started"));
            assertEquals(!isJira(), page.contains("Administrators delegate groups to owner users"));
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running.
            server.stop();
        }
    }

    @Test
    public void c5_rebuildFromLegacyRecordsShowsWhatWasReadded() throws Exception {
        DelegationService delegations = host.component(DelegationService.class);
        // One legacy user-owner record and one legacy group-owner record for team-c.
        delegations.addGroupDelegationOld("team-c", "K101");
        delegations.addGroupOwnerDelegationOld("team-c", "owners");

        Reply page = get(SERVLET + "delegated-groups/update", "admin");
        // Each row shows the group, the user owner and the group owner, with an empty cell for the
        // owner kind that the record lacks.
        assertTrue(page.body, page.body.contains("<tr><td>team-c</td><td>K101</td><td></td></tr>"));
        assertTrue(page.body.contains("<tr><td>team-c</td><td></td><td>owners</td></tr>"));
        // The owner kind not being checked is passed as null.
        assertTrue(delegations.hasGroupDelegation("team-c", "K101", null));
        assertTrue(delegations.hasGroupDelegation("team-c", null, "owners"));
        // olivia is not an admin and gets 404.
        assertEquals(404, get(SERVLET + "delegated-groups/update", "olivia").status);
    }
}
