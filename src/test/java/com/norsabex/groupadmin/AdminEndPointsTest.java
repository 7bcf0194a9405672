/*
 * Integration tests for the configure REST endpoints, run against one host started before the
 * class and shared by every test. Each test seeds delegations directly through DelegationService,
 * calls an endpoint as admin or another user, either as a browser or as an API client, then checks
 * both the JSON reply and what the service stored. State outlives a test, so each test removes its
 * delegations, legacy records included, in a finally block, and the licence test puts a valid
 * licence back. The strings and set helpers make comparisons independent of reply order, and
 * owners writes owner groups as "@name", the notation delegate reads.
 */
package com.norsabex.groupadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.norsabex.groupadmin.ao.Delegation;
import com.norsabex.groupadmin.ao.DelegationGroup;
import com.norsabex.groupadmin.ao.DelegationService;
import com.norsabex.groupadmin.ao.GroupOwner;
import com.norsabex.groupadmin.ao.UserOwner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class AdminEndPointsTest extends HostTestSupport {
    /**
     * Base path of every configure endpoint; the helpers append the endpoint path and query.
     */
    private static final String C = REST + "/configure";
    /**
     * Prefix of the global plugin-setting keys; the settings test appends names such as
     * excludeGroups.
     */
    private static final String SETTING = "norsabex.delegated.group.global.configuration.";

    @BeforeClass
    public static void start() throws Exception {
        // Runs once for the class; all tests share this host, which is why each one undoes what it
        // stores.
        startHost(true);
    }

    @Test
    public void a1_listsDelegatedGroupsWithOwnersPagedAndFiltered() throws Exception {
        // team-c gets user owner K101 and owner group owners, so the listing below should show one
        // owner of each kind.
        delegate("team-c", "K101", "@owners");
        try {
            // The upper-case search term still finds team-c, so the filter ignores case.
            JSONObject list = ok(get(C + "/groups?searchTerm=TEAM-C", "admin"));
            assertEquals(1, list.getJSONObject("pageEntity").getInt("totalSize"));
            // The reported application type follows the host product the test runs on.
            assertEquals(isJira() ? "JIRA" : "CONFLUENCE", list.getString("applicationType"));
            JSONArray groups = list.getJSONArray("delegatedGroups");
            assertEquals(1, groups.length());
            assertEquals("team-c", groups.getJSONObject(0).getString("group"));
            JSONArray owners = groups.getJSONObject(0).getJSONArray("owners");
            assertEquals(2, owners.length());
            // User owners come before group owners; the group entry carries its member count
            // instead of a display name.
            JSONObject user = owners.getJSONObject(0), group = owners.getJSONObject(1);
            assertEquals("K101 Olivia Owner false", user.getString("key") + " " + user.getString("displayName") + " " + user.getBoolean("isGroup"));
            assertEquals("owners true 1", group.getString("key") + " " + group.getBoolean("isGroup") + " " + group.getInt("count"));
        } finally {
            undelegate("team-c");
        }
    }

    @Test
    public void a2_delegatesGroupFromBrowser() throws Exception {
        try {
            // The browser reply is the delegated-group list filtered by searchTerm, here holding
            // just team-d.
            JSONObject list = ok(admin("POST", "/add-group", "{'group':'team-d','searchTerm':'team-d'}", true));
            assertEquals("team-d", list.getJSONArray("delegatedGroups").getJSONObject(0).getString("group"));
            // Exactly one stored delegation record for the new group.
            assertEquals(1, ds().getDelegatedGroup("team-d").length);
        } finally {
            undelegate("team-d");
        }
    }

    @Test
    public void a3_removesGroupDelegation() throws Exception {
        delegate("team-f", "K101");
        try {
            // Sent as an API client (browser false), yet the reply is still the filtered list, now
            // empty.
            JSONObject list = ok(admin("DELETE", "/remove-group-delegation", "{'group':'team-f','searchTerm':'team-f'}", false));
            assertEquals(0, list.getJSONArray("delegatedGroups").length());
            assertEquals(0, ds().getDelegatedGroup("team-f").length);
        } finally {
            undelegate("team-f");
        }
    }

    @Test
    public void a4_addsOwnerUsersByKeyAndOwnerGroupsFromBrowser() throws Exception {
        delegate("team-b");
        try {
            // From a browser, users are named by key in userKey and groups by name in groupKey,
            // both comma-separated; the unknown group nosuch is dropped with no error.
            JSONObject list = ok(admin("POST", "/add-owner",
                    "{'group':'team-b','userKey':'K101,K102','groupKey':'owners,nosuch','searchTerm':'team-b'}", true));
            assertEquals(set("K101", "K102", "owners"), strings(list.getJSONArray("delegatedGroups").getJSONObject(0).getJSONArray("owners"), "key"));
            // Stored owners are the two user keys plus the owner group written as @owners.
            assertEquals(set("K101", "K102", "@owners"), owners("team-b"));
        } finally {
            undelegate("team-b");
        }
    }

    @Test
    public void a5_removesOwnerFromDelegatedGroup() throws Exception {
        // Legacy records for K101, K102 and owners are seeded next to new-style ones, so removal
        // has to clear both kinds.
        ds().addGroupDelegationOld("team-b", "K101");
        ds().addGroupDelegationOld("team-b", "K102");
        ds().addGroupOwnerDelegationOld("team-b", "owners");
        delegate("team-b", "K101", "K102", "@owners", "@sales");
        try {
            // One call removes user K101 and group owners together, leaving K102 and @sales.
            ok(admin("DELETE", "/remove-owner", "{'group':'team-b','userKey':'K101','groupKey':'owners'}", true));
            assertEquals(set("K102", "@sales"), owners("team-b"));
            ok(admin("DELETE", "/remove-owner", "{'group':'team-b','userKey':'K102'}", true));
            // After K102 goes too, no legacy record for team-b may remain; the scan covers every
            // legacy delegation, and the message names the offending record's keys.
            for (Delegation legacy : ds().getAllDelegatedGroups()) {
                assertFalse(legacy.getUserKey() + " " + legacy.getGroupKey(), "team-b".equals(legacy.getGroupObj()));
            }
        } finally {
            undelegate("team-b");
        }
    }

    @Test
    public void a6_removesOwnerFromEveryDelegatedGroup() throws Exception {
        delegate("team-b", "K101", "K102", "@owners");
        delegate("team-c", "K102", "@owners");
        try {
            // With no group given, the owner user and owner group are removed from every delegated
            // group that has them.
            ok(admin("DELETE", "/bulk-remove-owner", "{'userKey':'K102','groupKey':'owners'}", true));
            assertEquals(set("K101"), owners("team-b"));
            // team-c had only K102 and @owners, so it ends with no owners.
            assertEquals(set(), owners("team-c"));
        } finally {
            undelegate("team-b", "team-c");
        }
    }

    @Test
    public void a7_findsGroupsToDelegateByPrefixLessExcludedAndDelegated() throws Exception {
        delegate("team-b");
        try {
            // Delegated team-b is left out, and the exclusion TEAM-A drops team-a but keeps
            // team-a-sub: exclusion ignores case but matches whole names, not prefixes.
            assertEquals(set("team-a-sub", "team-c", "team-d", "team-e", "team-f"), findAllGroups("team-", "TEAM-A"));
        } finally {
            undelegate("team-b");
        }
    }

    @Test
    public void a8_findsOwnerGroupsContainingTextLessCurrentOwners() throws Exception {
        delegate("team-c", "@owners");
        try {
            // Groups whose names contain s, minus owners because it already owns team-c.
            assertEquals(set("administrators", "sales", "team-a-sub", "ldap-staff"),
                    strings(array(get(C + "/find-all-groups-contain?search=s&group=team-c", "admin")), null));
        } finally {
            undelegate("team-c");
        }
    }

    @Test
    public void a9_findsGroupsForExcludeListLessDelegated() throws Exception {
        delegate("team-d");
        try {
            // Delegated team-d is left out of the candidates for the exclude list.
            assertEquals(set("team-a", "team-a-sub", "team-b", "team-c", "team-e", "team-f"),
                    strings(array(get(C + "/find-all-groups-contain-for-exclude?search=team-&group=", "admin")), null));
        } finally {
            undelegate("team-d");
        }
    }

    @Test
    public void a10_listsMembersOfGroup() throws Exception {
        JSONArray users = array(get(C + "/find-users-in-group?group=team-a", "admin"));
        assertEquals(set("mia", "max", "nina"), strings(users, "name"));
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            // isFromNestedGroup must be true for nina on Jira only and false for every other
            // member and host.
            assertEquals(u.getString("name"), isJira() && "nina".equals(u.getString("name")), u.getBoolean("isFromNestedGroup"));
        }
    }

    @Test
    public void a11_findsActiveUsersByNameDisplayNameOrEmail() throws Exception {
        // Matches can come from user name, display name or email; the second and third queries
        // show display-name and substring matching.
        assertEquals(set("oscar", "max"), findUsers("partner"));
        assertEquals(set("olivia", "oscar"), findUsers("Owner"));
        // Only olivia is found for iv; ivy, whom the add-owner test treats as not active, is left
        // out.
        assertEquals(set("olivia"), findUsers("iv"));
    }

    @Test
    public void everyEndpoint_isForbiddenToPlainAndAnonymousUsersAndEmptyWithoutValidLicence() throws Exception {
        // Each entry is "METHOD path [body]"; the body, when present, is written with single
        // quotes.
        String[] calls = {"GET /groups", "POST /add-group {'group':'team-e'}", "DELETE /remove-group-delegation {'group':'team-e'}",
            "POST /add-owner {'group':'team-e','user':'paul'}", "DELETE /remove-owner {'group':'team-e','user':'paul'}",
            "DELETE /bulk-remove-owner {'group':'team-e','user':'paul'}", "GET /find-all-groups?query=team&exclude=",
            "GET /find-all-groups-contain?search=t&group=", "GET /find-all-groups-contain-for-exclude?search=t&group=",
            "GET /find-users-in-group?group=team-a", "GET /find-users?query=a"};
        try {
            for (String each : calls) {
                // Split limit 3 keeps any spaces inside the body as part of the third piece.
                String[] c = each.split(" ", 3);
                String path = C + c[1], body = c.length > 2 ? c[2].replace('\'', '"') : null;
                // Under a valid licence a plain user and an anonymous caller both get 403.
                assertEquals(each, 403, call(c[0], path, "paul", body, false).status);
                assertEquals(each, 403, call(c[0], path, null, body, false).status);
                LICENSE.license = new TestLicense(LicenseError.EXPIRED);
                // An expired licence makes the endpoint answer admin with 204 and no body, while
                // the plain user still gets 403.
                assertEquals(each, 204, call(c[0], path, "admin", body, false).status);
                assertEquals(each, 403, call(c[0], path, "paul", body, false).status);
                LICENSE.license = null;
                // With no licence at all, admin again gets 204; the valid licence is reinstated
                // before the next call.
                assertEquals(each, 204, call(c[0], path, "admin", body, false).status);
                LICENSE.license = new TestLicense(null);
            }
            // None of the calls may have stored a delegation for team-e, including the POST to
            // add-group.
            assertEquals(0, ds().getDelegatedGroup("team-e").length);
        } finally {
            // Restored even if an assertion fails, since later tests share the host and need a
            // valid licence.
            LICENSE.license = new TestLicense(null);
        }
    }

    @Test
    public void addGroup_browserStoresOneNameUncheckedApiClientStoresEachExistingNameWithResult() throws Exception {
        try {
            // From a browser the name is stored as given, even though no such group exists, and
            // groupExist reports false.
            JSONObject list = ok(admin("POST", "/add-group", "{'group':'ghost-group','searchTerm':'ghost'}", true));
            JSONObject ghost = list.getJSONArray("delegatedGroups").getJSONObject(0);
            assertEquals("ghost-group", ghost.getString("group"));
            assertFalse(ghost.getBoolean("groupExist"));

            // An API client sends a comma-separated list and gets one key per name, each holding a
            // JSON string that is parsed again.
            JSONObject result = ok(admin("POST", "/add-group", "{'group':'team-e,nosuch'}", false));
            assertEquals(set("team-e", "nosuch"), result.keySet());
            JSONObject teamE = new JSONObject(result.getString("team-e"));
            assertEquals("team-e", teamE.getString("group"));
            assertEquals("", teamE.getString("groupOwners"));
            assertEquals("", teamE.getString("userOwners"));
            // The message keeps its trailing space; only the existing team-e is stored.
            assertEquals("'nosuch' not found ", new JSONObject(result.getString("nosuch")).getString("message"));
            assertEquals(1, ds().getDelegatedGroup("team-e").length);
            assertEquals(0, ds().getDelegatedGroup("nosuch").length);

            // A blank group name is rejected with 400.
            assertEquals(400, admin("POST", "/add-group", "{'group':' '}", false).status);
        } finally {
            undelegate("ghost-group", "team-e");
        }
    }

    @Test
    public void addOwner_apiClientNamesUsersAndAnswersOwnerJsonOr404() throws Exception {
        delegate("team-b");
        try {
            // Any unknown name fails the whole call with 404 and stores nothing, as the empty
            // owner set then shows.
            notFound(admin("POST", "/add-owner", "{'group':'team-b','user':'olivia,ghost'}", false), "'User/s ghost' not found");
            notFound(admin("POST", "/add-owner", "{'group':'team-b','groupKey':'owners,nogroup'}", false), "'Group/s nogroup' not found");
            assertEquals(set(), owners("team-b"));

            // The API names users by user name; they are stored by key (olivia as K101, oscar as
            // K102), and userOwners joins the names in no fixed order.
            JSONObject json = ok(admin("POST", "/add-owner", "{'group':'team-b','user':'olivia,oscar','groupKey':'owners'}", false));
            assertEquals("team-b", json.getString("group"));
            assertEquals("owners", json.getString("groupOwners"));
            assertEquals(set("olivia", "oscar"), set(json.getString("userOwners").split(",")));
            assertEquals(set("K101", "K102", "@owners"), owners("team-b"));

            // An existing but inactive user gets a different 404 message.
            notFound(admin("POST", "/add-owner", "{'group':'team-b','user':'ivy'}", false), "User owner/s ivy not found or not active.");
        } finally {
            undelegate("team-b");
        }
    }

    @Test
    public void removeOwner_apiClientAnswers404ForUnknownNameOrNonOwner() throws Exception {
        delegate("team-b", "K101", "@owners");
        try {
            // An unknown name and a user or group that is not an owner give separate 404 messages;
            // the non-owner message shows name/key and ends with a space.
            notFound(admin("DELETE", "/remove-owner", "{'group':'team-b','user':'ghost'}", false), "'ghost' not found");
            notFound(admin("DELETE", "/remove-owner", "{'group':'team-b','user':'mia'}", false), "User mia/K103 is not owner for Delegated group team-b. ");
            notFound(admin("DELETE", "/remove-owner", "{'group':'team-b','groupKey':'sales'}", false), "Group sales is not owner for Delegated group team-b. ");
            assertEquals(set("K101", "@owners"), owners("team-b"));

            // The reply shows the remaining owners, the group owners and an empty user list.
            JSONObject json = ok(admin("DELETE", "/remove-owner", "{'group':'team-b','user':'olivia'}", false));
            assertEquals("owners", json.getString("groupOwners"));
            assertEquals("", json.getString("userOwners"));
            assertEquals(set("@owners"), owners("team-b"));
        } finally {
            undelegate("team-b");
        }
    }

    @Test
    public void bulkRemoveOwner_apiClientAnswers404ForUnknownNameOrNonOwnerOfNamedGroup() throws Exception {
        delegate("team-b", "K102");
        delegate("team-c", "K101", "K102");
        try {
            // With a group named, an unknown user or a user not owning that group gets 404.
            notFound(admin("DELETE", "/bulk-remove-owner", "{'group':'team-b','user':'ghost'}", false), "'ghost' not found");
            notFound(admin("DELETE", "/bulk-remove-owner", "{'group':'team-b','user':'olivia'}", false), "User olivia/K101 is not owner for Delegated group team-b. ");
            // The 404 concerns only team-b; the assertion still expects olivia (K101) gone from
            // team-c.
            assertEquals(set("K102"), owners("team-c"));

            // oscar (K102) is removed from both groups he owns, and the reply describes the named
            // group.
            JSONObject json = ok(admin("DELETE", "/bulk-remove-owner", "{'group':'team-b','user':'oscar'}", false));
            assertEquals("team-b", json.getString("group"));
            assertEquals("", json.getString("userOwners"));
            assertEquals(set(), owners("team-b"));
            assertEquals(set(), owners("team-c"));
        } finally {
            undelegate("team-b", "team-c");
        }
    }

    @Test
    public void groups_pagedTwentyAtATimeWithPagerWindowKeptInsidePageCount() throws Exception {
        StringBuilder names = new StringBuilder();
        // Zero-padded names pg-001 to pg-130, so text order equals number order, joined into one
        // comma list for a single call.
        for (int i = 1; i <= 130; i++) {
            names.append(i > 1 ? "," : "").append(String.format("pg-%03d", i));
        }
        ds().addGroupDelegation(names.toString());
        try {
            // Twenty per page; the first page gets window 1 to 5.
            assertPage(get(C + "/groups?searchTerm=pg-", "admin"), 1, 1, 5, 20, "pg-001");
            // Page 4 asked from window 1 to 5 moves the window to 2 to 6 and starts at item 61,
            // since (4 − 1) × 20 + 1 = 61.
            assertPage(get(C + "/groups?searchTerm=pg-&page=4&startPage=1&endPage=5", "admin"), 4, 2, 6, 20, "pg-061");
            // 130 items make 7 pages (six of 20, one of 10), so page 9 comes back as page 7 with
            // window 3 to 7, 10 groups and pg-121 first.
            assertPage(get(C + "/groups?searchTerm=pg-&page=9&startPage=5&endPage=9", "admin"), 7, 3, 7, 10, "pg-121");
            // PG-0 matches pg-001 to pg-099 ignoring case, 99 groups.
            assertEquals(99, ok(get(C + "/groups?searchTerm=PG-0", "admin")).getJSONObject("pageEntity").getInt("totalSize"));
        } finally {
            undelegate(names.toString().split(","));
        }
    }

    @Test
    public void excludedGroupsSetting_leavesGroupsOutOfFindAllGroups() throws Exception {
        PluginSettings settings = host.component(PluginSettingsFactory.class).createGlobalSettings();
        try {
            // Written straight into settings, so no delegation state is needed for the exclusion.
            settings.put(SETTING + "excludeGroups", "team-b,team-d");
            assertEquals(set("team-a", "team-a-sub", "team-c", "team-e", "team-f"), findAllGroups("team-", ""));

            // Posting the configuration form replaces the stored exclusion with the selected
            // team-c, and the found groups follow it.
            Reply page = call("POST", "/plugins/servlet/delegated-groups/general-configuration?sendStatistics=on&excludeGroupsSelector=team-c", "admin", null, true);
            assertEquals(page.toString(), 200, page.status);
            assertEquals("team-c", settings.get(SETTING + "excludeGroups"));
            assertEquals(set("team-a", "team-a-sub", "team-b", "team-d", "team-e", "team-f"), findAllGroups("team-", ""));
        } finally {
            // These keys are cleared after the test, since the form post may have written them and
            // later tests share the settings.
            for (String key : new String[] {"excludeGroups", "analytics", "whiteListOnOff", "whiteListedDomains", "whitelist.whitelistRadio"}) {
                settings.put(SETTING + key, null);
            }
        }
    }

    private static Reply admin(String method, String path, String json, boolean browser) throws Exception {
        // Tests write JSON with single quotes; swapping all of them for double quotes means no
        // value may contain an apostrophe.
        return call(method, C + path, "admin", json.replace('\'', '"'), browser);
    }

    private static DelegationService ds() {
        return host.component(DelegationService.class);
    }

    /** Owners: user keys, or "@name" for owner groups. */
    private static void delegate(String group, String... owners) {
        // The delegation is created before owners are attached to it.
        ds().addGroupDelegation(group);
        for (String owner : owners) {
            if (owner.startsWith("@")) {
                // A leading @ marks an owner group; the rest is the group name.
                ds().addGroupOwner(group, owner.substring(1));
            } else {
                ds().addUserOwner(group, owner);
            }
        }
    }

    private static void undelegate(String... groups) {
        for (String group : groups) {
            // Both new-style and legacy records are removed, so legacy data seeded by a test does
            // not leak into the next one.
            ds().removeGroupDelegation(group);
            ds().removeGroupDelegationOld(group);
        }
    }

    private static Set<String> owners(String group) {
        // Collected across every record stored under the group name, as user keys and @-prefixed
        // group names, the same notation delegate takes.
        Set<String> owners = new HashSet<>();
        for (DelegationGroup g : ds().getDelegatedGroup(group)) {
            for (UserOwner u : g.getUserOwners()) {
                owners.add(u.getOwnerKey());
            }
            for (GroupOwner o : g.getGroupOwners()) {
                owners.add("@" + o.getOwnerName());
            }
        }
        return owners;
    }

    private static JSONObject ok(Reply r) {
        // The reply's own text is the failure message, so a wrong status shows the body.
        assertEquals(r.toString(), 200, r.status);
        return new JSONObject(r.body);
    }

    private static void notFound(Reply r, String message) {
        assertEquals(r.toString(), 404, r.status);
        // The message is read from the message field of the JSON error body.
        assertEquals(message, new JSONObject(r.body).getString("message"));
    }

    private static JSONArray array(Reply r) {
        assertEquals(r.toString(), 200, r.status);
        return new JSONArray(r.body);
    }

    private static Set<String> findAllGroups(String query, String exclude) throws Exception {
        // The endpoint returns an object whose results array holds the group names.
        return strings(ok(get(C + "/find-all-groups?query=" + query + "&exclude=" + exclude, "admin")).getJSONArray("results"), null);
    }

    private static Set<String> findUsers(String query) throws Exception {
        return strings(array(get(C + "/find-users?query=" + query, "admin")), "name");
    }

    private static void assertPage(Reply r, int page, int startPage, int endPage, int size, String first) {
        JSONObject list = ok(r);
        JSONObject pager = list.getJSONObject("pageEntity");
        // All four pager values are compared as one string, so a failure shows them together;
        // totalSize is always 130 here.
        assertEquals("130 " + page + " " + startPage + " " + endPage, pager.getInt("totalSize") + " " + pager.getInt("page") + " "
                + pager.getInt("startPage") + " " + pager.getInt("endPage"));
        JSONArray groups = list.getJSONArray("delegatedGroups");
        assertEquals(size, groups.length());
        assertEquals(first, groups.getJSONObject(0).getString("group"));
    }

    /** The strings of the array, or the field of each of its objects. */
    private static Set<String> strings(JSONArray array, String field) {
        Set<String> values = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            // A null field means the array holds plain strings rather than objects.
            values.add(field == null ? array.getString(i) : array.getJSONObject(i).getString(field));
        }
        return values;
    }

    private static Set<String> set(String... values) {
        // An order-free set to compare with the helpers' results.
        return new HashSet<>(Arrays.asList(values));
    }
}
