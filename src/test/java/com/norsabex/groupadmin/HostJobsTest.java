/*
 * Tests of what the host invokes or displays from the plugin: the upgrade task at restart,
 * analytics events, licence events with a welcome mail, web items, question search and the support
 * bar. Analytics events are read back from a JSON-lines file in the data directory, where each
 * line holds a collection name and an event object; events arrive asynchronously, so the events
 * helper polls. Tests share one host, and d1 and d2 stop and restart it.
 */
package com.norsabex.groupadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.event.PluginLicenseAddedEvent;
import com.atlassian.upm.api.license.event.PluginLicenseUpdatedEvent;
import com.norsabex.groupadmin.ao.DelegationService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.host.HostContext;
import standin.host.core.HostLicenseEventRegistry;

/** What the host calls or shows of the plugin: JOBS.md D1-D7. */
public class HostJobsTest extends HostTestSupport {

    @BeforeClass
    public static void start() throws Exception {
        // Started once; every test here runs against the same host.
        startHost(true);
    }

    /** The events of a collection that reached the Keen stand-in, waiting up to 10 s for count of them. */
    private static List<JSONObject> events(String collection, int count) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (int tries = 0; tries < 100; tries++) {
            // The whole file is read again on each try, so the previous try's matches are dropped
            // first.
            events.clear();
            for (String line : read(new File(dataDir, "keen-events.jsonl")).split("\n")) {
                if (!line.isEmpty() && new JSONObject(line).getString("collection").equals(collection)) {
                    events.add(new JSONObject(line).getJSONObject("event"));
                }
            }
            // With count 0 the first read is returned at once, which callers use to learn the
            // current number; if count is never reached the shorter list is returned and the
            // caller's assertion fails.
            if (events.size() >= count) {
                break;
            }
            Thread.sleep(100);
        }
        return events;
    }

    private static void addGroup(String group) throws Exception {
        // Posted as a browser; only the status is checked.
        assertEquals(200, call("POST", REST + "/configure/add-group", "admin", "{\"group\":\"" + group + "\"}", true).status);
    }

    @Test
    public void d1_upgradeTaskCopiesLegacyRecordsOnce() throws Exception {
        DelegationService delegations = host.component(DelegationService.class);
        // Legacy records are seeded and the stored build setting cleared, so the upgrade task runs
        // at the next start.
        delegations.addGroupDelegationOld("team-a", "K101");
        delegations.addGroupOwnerDelegationOld("team-a", "owners");
        host.component(PluginSettingsFactory.class).createGlobalSettings().put(PLUGIN_KEY + ":build", null);
        stopHost();
        restartHost(true);
        // Looked up again because the earlier component belongs to the stopped host.
        delegations = host.component(DelegationService.class);
        assertTrue(delegations.hasGroupDelegation("team-a", "K101", null));
        assertTrue(delegations.hasGroupDelegation("team-a", null, "owners"));

        // Added after the upgrade already ran; with the build setting now stored, the next restart
        // must not copy it.
        delegations.addGroupDelegationOld("team-b", "K102");
        stopHost();
        restartHost(true);
        assertEquals(0, host.component(DelegationService.class).getDelegatedGroup("team-b").length);
    }

    @Test
    public void d2_analyticsOnEnableLicenceEventsAndUninstallWithWelcomeMail() throws Exception {
        // The install event comes from enabling the plugin when the host started.
        JSONObject install = events("install", 1).get(0);
        assertEquals("install", install.getString("type"));
        assertTrue(install.getJSONObject("configList").has("totalNoOfDelegatedGroups"));
        assertEquals(PLUGIN_KEY, install.getString("pluginKey"));

        // Cast to the host's registry so the test can publish licence events directly.
        HostLicenseEventRegistry registry = (HostLicenseEventRegistry) host.component(PluginLicenseEventRegistry.class);
        // admin is the current user while the events are handled and is reset afterwards; the mail
        // checked below goes to admin's address.
        HostContext.setRemoteUser("admin");
        try {
            registry.publish(new PluginLicenseAddedEvent());
            registry.publish(new PluginLicenseUpdatedEvent());
        } finally {
            HostContext.setRemoteUser(null);
        }
        assertTrue(events("license_added", 1).get(0).has("configList"));
        assertEquals(1, events("license_updated", 1).size());
        String outbox = read(new File(dataDir, "outbox.txt"));
        assertTrue(outbox, outbox.contains("To: admin@example.com"));
        assertTrue(outbox.contains("Subject: Welcome to Delegated Group Management app"));

        // The host's stop destroys the plugin and lets its uninstall post arrive before the server stops.
        stopHost();
        // After stopping, the last line of the file must be the uninstall event for this plugin.
        String[] lines = read(new File(dataDir, "keen-events.jsonl")).split("\n");
        JSONObject last = new JSONObject(lines[lines.length - 1]);
        assertEquals("uninstall", last.getString("collection"));
        assertEquals(PLUGIN_KEY, last.getJSONObject("event").getString("pluginKey"));
        // Restarted so later tests have a running host.
        restartHost(true);
    }

    @Test
    public void d3_adminEventsOnlyWhileSendStatisticsIsOn() throws Exception {
        String config = "/plugins/servlet/delegated-groups/general-configuration";
        // Counts taken with 0 return at once and serve as baselines.
        int added = events("delegated_group_added", 0).size();
        addGroup("team-c");
        assertEquals(added + 1, events("delegated_group_added", added + 1).size());

        int configs = events("general_config", 0).size();
        // Saving the form without sendStatistics=on turns statistics off, and the saved-config
        // event still goes out, reporting false.
        form(config, "admin", "excludeGroupsSelector=");
        List<JSONObject> saved = events("general_config", configs + 1);
        assertFalse(saved.get(configs).getJSONObject("settings").getBoolean("sendStatistics"));
        // While statistics are off, adding team-d must add no delegated_group_added event, though
        // the config save still sends one.
        addGroup("team-d");
        form(config, "admin", "excludeGroupsSelector=");
        events("general_config", configs + 2);
        assertEquals(added + 1, events("delegated_group_added", 0).size());
        // Statistics are switched back on for later tests.
        form(config, "admin", "sendStatistics=on&excludeGroupsSelector=");
    }

    @Test
    public void d4_d5_ownersWebItemWithItsResourceOnlyForOwnersWithALicence() throws Exception {
        addGroup("team-e");
        // The API call names olivia as owner; its status is not checked.
        call("POST", REST + "/configure/add-owner", "admin", "{\"group\":\"team-e\",\"user\":\"olivia\"}", false);
        String owner = get("/", "olivia").body;
        assertTrue(owner, owner.contains("My delegated groups"));
        // The owner's page also carries the plugin's users web resource.
        assertTrue(owner.contains(PLUGIN_KEY + ":norsabex-delegated-groups-users"));
        assertFalse(get("/", "paul").body.contains("My delegated groups"));

        // Without a licence the owner item disappears; on Confluence the administrators' item does
        // too, while on Jira that assertion always holds.
        LICENSE.license = null;
        try {
            assertFalse(get("/", "olivia").body.contains("My delegated groups"));
            assertFalse(get("/", "admin").body.contains("plugins/servlet/delegated-groups/admin") && !isJira());
        } finally {
            // A valid licence is restored even on failure, since the host is shared.
            LICENSE.license = new TestLicense(null);
        }
        // The administrators' item: Jira has no condition on it, Confluence shows it with a valid licence.
        assertTrue(get("/", "admin").body.contains("plugins/servlet/delegated-groups/admin"));
    }

    @Test
    public void d6_answersSearchForThisPlugin() throws Exception {
        // Search endpoint of the communicator REST resource, queried with this plugin's key.
        String search = "/rest/norsabex-communicator/1.0/norsabex-communicator/search?key=" + PLUGIN_KEY + "&search=";
        JSONArray questions = new JSONArray(get(search + "owner", "paul").body);
        assertTrue(questions.length() > 0);
        boolean accepted = false;
        for (int i = 0; i < questions.length(); i++) {
            JSONObject question = questions.getJSONObject(i);
            // Each result shows a bold match in its title or highlight, and at least one must be
            // marked accepted.
            assertTrue(question.toString(), (question.getString("title") + question.optString("highlight")).contains("<b>"));
            accepted |= question.getBoolean("accepted");
        }
        assertTrue(accepted);
        // A term with no match returns an empty array.
        assertEquals(0, new JSONArray(get(search + "zebra", "paul").body).length());
        // For this term the first result has a JSON null highlight.
        assertTrue(new JSONArray(get(search + "nested", "paul").body).getJSONObject(0).isNull("highlight"));
    }

    @Test
    public void d7_supportBarOnTheAdminPages() throws Exception {
        String page = get("/plugins/servlet/delegated-groups/admin", "admin").body;
        // The admin page includes the support bar and its getting-started link.
        assertTrue(page, page.contains("norsabex-support-bar"));
        assertTrue(page.contains("/plugins/servlet/norsabex/getting-started"));
    }
}
