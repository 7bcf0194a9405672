/*
 * Drives the owner-facing REST endpoints under /delegation against one licensed host shared by all
 * tests of the class. Setup delegates groups through the admin /configure calls in delegate, or
 * through DelegationService, and changes membership directly in UserDirectory. Checks read JSON
 * replies through json and strings, or read membership through member. Membership changes are
 * undone with leave in finally blocks. Delegations, favourites and view preferences are never
 * undone and remain in the host for later tests.
 */
package com.norsabex.groupadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.norsabex.groupadmin.ao.DelegationService;
import com.norsabex.groupadmin.rest.PagerEntity;
import com.norsabex.groupadmin.services.DelegatedGroupCommonService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.host.directory.UserDirectory;

public class OwnerEndPointsTest extends HostTestSupport {
    private static final String D = REST + "/delegation";
    /**
     * A first-page request with endPage -1, meaning no window is open yet; pagerOpensItsWindow
     * shows positionThePager(1, 1, -1, 45, 20) opening the window 1..3.
     */
    private static final String PAGED = "&paginate=true&startPage=1&page=1&endPage=-1";
    private static final String DOMAINS = "norsabex.delegated.group.global.configuration.whiteListedDomains";
    /**
     * Replacing the last segment gives the sibling key ending in whitelist.whitelistRadio, which
     * holds include or exclude for the domain list.
     */
    private static final String RADIO = DOMAINS.replace("whiteListedDomains", "whitelist.whitelistRadio");

    @BeforeClass
    public static void start() throws Exception {
        startHost(true);
    }

    @Test
    public void b1_listsMyGroupsFilteredPagedWithCountsAndFavourites() throws Exception {
        // mia is delegated groups only in this test, so the filtered list is exactly these three
        // groups.
        delegate("mia", "team-a", "team-b", "team-d");
        // The favourite is written directly through the service, so the listing must pick it up
        // from stored data.
        host.component(DelegationService.class).addFavoriteUserGroup("team-b", "K103");
        JSONObject r = json(D + "/my-groups?filterText=team-" + PAGED, "mia");
        assertEquals(list("team-a", "team-b", "team-d"), strings(r.getJSONArray("delegatedGroups")));
        assertEquals(3, r.getInt("total"));
        JSONObject info = r.getJSONObject("groupsInfo");
        // Three members: the same max, mia and nina that b6 lists for team-a.
        assertEquals(3, info.getJSONObject("team-a").getInt("userCount"));
        assertTrue(info.getJSONObject("team-b").getBoolean("isFavorite"));
        assertFalse(info.getJSONObject("team-a").getBoolean("isFavorite"));
        assertEquals(PRODUCT, r.getString("appName"));
        assertEquals("default", r.getString("viewPreference"));
        // Three groups fit on one page, giving page 1 and a window of 1..1.
        assertPager(r.getJSONObject("pageEntity"), 3, 1, 1, 1);
        // The filter matches anywhere in the name, not only at its start.
        assertEquals(list("team-b"), groups("?filterText=-b", "mia"));
    }

    @Test
    public void b2_listsOnlyMyFavouriteGroups() throws Exception {
        delegate("max", "team-b", "team-c", "team-e");
        DelegationService service = host.component(DelegationService.class);
        service.addFavoriteUserGroup("team-c", "K104");
        service.addFavoriteUserGroup("team-e", "K104");
        // A favourite stored under another key for team-b must not show among max's favourites,
        // even though max owns team-b.
        service.addFavoriteUserGroup("team-b", "K106");
        JSONObject r = json(D + "/my-favorite-groups", "max");
        // groupsInfo keys carry no order, so both sides are compared as sets.
        assertEquals(new TreeSet<>(list("team-c", "team-e")), new TreeSet<>(r.getJSONObject("groupsInfo").keySet()));
        assertEquals(2, r.getInt("total"));
        assertEquals("favorite", r.getString("viewPreference"));
        // The delegatedGroups list is checked only in the paged form, where it comes in name
        // order.
        r = json(D + "/my-favorite-groups?paginate=true&startPage=1&page=1&endPage=-1", "max");
        assertEquals(list("team-c", "team-e"), strings(r.getJSONArray("delegatedGroups")));
        r = json(D + "/my-favorite-groups?filterText=-e", "max");
        assertEquals(new TreeSet<>(list("team-e")), new TreeSet<>(r.getJSONObject("groupsInfo").keySet()));
    }

    @Test
    public void b3_listsMyGroupsNewestFirstFlaggingTheNewest() throws Exception {
        for (String g : new String[] {"sales", "owners", "team-a-sub"}) {
            // Removing the delegation first makes each add fresh, so the adding order here (sales,
            // owners, team-a-sub) is the recency order, whatever earlier tests did.
            host.component(DelegationService.class).removeGroupDelegation(g);
            delegate("nina", g);
        }
        String b = ok(get(D + "/my-recent-groups", "nina")).body;
        // Positions in the raw text give the newest-first order: team-a-sub before owners before
        // sales.
        assertTrue(b, b.indexOf("\"groupName\":\"team-a-sub\"") < b.indexOf("\"groupName\":\"owners\"")
                && b.indexOf("\"groupName\":\"owners\"") < b.indexOf("\"groupName\":\"sales\""));
        JSONObject info = new JSONObject(b).getJSONObject("groupsInfo");
        // The two newest groups are flagged new; the oldest has no isNew, which isNull also
        // accepts when the key is absent.
        assertTrue(info.getJSONObject("team-a-sub").getBoolean("isNew"));
        assertTrue(info.getJSONObject("owners").getBoolean("isNew"));
        assertTrue(info.getJSONObject("sales").isNull("isNew"));
        assertEquals("recent", new JSONObject(b).getString("viewPreference"));
    }

    @Test
    public void recentGroupsArePagedNewestFirst() throws Exception {
        for (int i = 1; i <= 21; i++) {
            // Zero-padded names recent-01 to recent-21, added oldest first.
            delegate("paul", String.format("recent-%02d", i));
        }
        // With 21 groups listed newest first at 20 a page, page 1 holds recent-21 down to
        // recent-02, leaving only recent-01 on page 2.
        JSONObject r = json(D + "/my-recent-groups?filterText=recent-&paginate=true&startPage=1&page=2&endPage=2", "paul");
        assertEquals(list("recent-01"), strings(r.getJSONArray("delegatedGroups")));
        // A group beyond the newest ones is not flagged.
        assertTrue(r.getJSONObject("groupsInfo").getJSONObject("recent-01").isNull("isNew"));
    }

    @Test
    public void b4_setsAndReadsPreferredView() throws Exception {
        // The reply is plain text, and a user who never chose a view gets "default".
        assertEquals("default", get(D + "/my-preferred-view", "paul").body);
        assertEquals(200, send("POST", "/setAsPreferredView", "paul", "setView", "recent").status);
        assertEquals("recent", get(D + "/my-preferred-view", "paul").body);
        send("POST", "/setAsPreferredView", "paul", "setView", "favorite");
        // An empty view is ignored, leaving the earlier "favorite" in place.
        send("POST", "/setAsPreferredView", "paul", "setView", "");
        assertEquals("favorite", get(D + "/my-preferred-view", "paul").body);
    }

    @Test
    public void b5_marksAndUnmarksFavourite() throws Exception {
        delegate("rob", "team-d");
        // setOrUnset takes "set" or "unset"; favourite reads the flag back from the unfiltered
        // group listing.
        assertEquals(200, send("POST", "/setOrUnsetFavoriteGroup", "rob", "group", "team-d", "setOrUnset", "set").status);
        assertTrue(favourite("rob", "team-d"));
        assertEquals(200, send("POST", "/setOrUnsetFavoriteGroup", "rob", "group", "team-d", "setOrUnset", "unset").status);
        assertFalse(favourite("rob", "team-d"));
    }

    @Test
    public void b6_listsMembersOfMyGroupPaged() throws Exception {
        delegate("olivia", "team-a");
        JSONObject r = json(D + "/my-group?group=team-a" + PAGED, "olivia");
        assertEquals(list("max", "mia", "nina"), strings(r.getJSONArray("delegatedUsers")));
        assertPager(r.getJSONObject("pageEntity"), 3, 1, 1, 1);
        // Asking for a group that olivia does not own answers 403.
        assertEquals(403, get(D + "/my-group?group=sales" + PAGED, "olivia").status);
    }

    @Test
    public void b7_addsUsersByNameToMyGroup() throws Exception {
        delegate("olivia", "team-c");
        try {
            // The user field is a JSON array of names, sent as a string.
            assertEquals(200, send("POST", "/my-group", "olivia", "group", "team-c", "user", array("mia", "paul")).status);
            assertTrue(member("mia", "team-c") && member("paul", "team-c"));
        } finally {
            // Restores the directory so other tests see team-c's original members.
            leave("team-c", "mia", "paul");
        }
    }

    @Test
    public void b8_removesOneOrSeveralUsersFromMyGroup() throws Exception {
        delegate("olivia", "team-e");
        join("team-e", "mia", "max", "paul");
        try {
            // DELETE /my-group takes one user key as a plain string, while bulk-remove takes a
            // JSON array of keys.
            assertEquals(200, send("DELETE", "/my-group", "olivia", "group", "team-e", "user", "K103").status);
            assertFalse(member("mia", "team-e"));
            assertEquals(200, send("DELETE", "/user/bulk-remove", "olivia", "group", "team-e", "users", array("K104", "K108")).status);
            assertFalse(member("max", "team-e") || member("paul", "team-e"));
        } finally {
            leave("team-e", "mia", "max", "paul");
        }
    }

    @Test
    public void b9_findsUsersToAddLessMembers() throws Exception {
        delegate("olivia", "team-b");
        // find always runs on team-b as olivia. "er" returns non-members in name order, and
        // isUserExists stays unset when matches are found.
        JSONObject r = find("er");
        assertEquals(list("mia", "olivia", "oscar"), strings(r.getJSONArray("delegatedUsers")));
        assertTrue(r.isNull("isUserExists"));
    }

    @Test
    public void b10_adminsReadAllDelegationsOrOneButOwnersDoNot() throws Exception {
        delegate("paul", "administrators");
        // groupKey makes the group sales an owner of administrators, next to the user owner paul.
        ok(call("POST", REST + "/configure/add-owner", "admin", body("group", "administrators", "groupKey", "sales"), false));
        String owners = "";
        // Only the administrators entry is read, whatever other delegations getAll returns.
        for (Object o : new JSONArray(ok(get(D + "/getAll", "admin")).body)) {
            owners += "administrators".equals(((JSONObject) o).getString("group")) ? owners((JSONObject) o) : "";
        }
        // owners joins userOwners and groupOwners with a space.
        assertEquals("paul sales", owners);
        assertEquals("paul sales", owners(json(D + "/getGroup/administrators", "admin")));
        // Owning a group is not enough: both read-all calls are for admins only.
        assertEquals(403, get(D + "/getAll", "paul").status);
        assertEquals(403, get(D + "/getGroup/administrators", "paul").status);
    }

    @Test
    public void everyOwnerCallRefusesAnonymous() throws Exception {
        for (String path : new String[] {"/my-groups", "/my-favorite-groups", "/my-recent-groups", "/my-preferred-view",
                "/my-group?group=team-a", "/find-user?group=team-a&user=m", "/getAll", "/getGroup/team-a"}) {
            // A null user sends no Authorization header.
            assertEquals(path, 403, get(D + path, null).status);
        }
        assertEquals(403, send("POST", "/my-group", null, "group", "team-a", "user", array("paul")).status);
        assertEquals(403, send("DELETE", "/my-group", null, "group", "team-a", "user", "K103").status);
        assertEquals(403, send("DELETE", "/user/bulk-remove", null, "group", "team-a", "users", array("K103")).status);
        assertEquals(403, send("POST", "/setOrUnsetFavoriteGroup", null, "group", "team-a", "setOrUnset", "set").status);
        assertEquals(403, send("POST", "/setAsPreferredView", null, "setView", "recent").status);
        // Confirms that the refused POST added nothing.
        assertFalse(member("paul", "team-a"));
    }

    @Test
    public void membersOfAnOwnerGroupOwnTheGroupAndOthersChangeNothing() throws Exception {
        ok(call("POST", REST + "/configure/add-group", "admin", body("group", "team-f"), false));
        // team-f is owned only by the group owners, so oscar, who then sees team-f, owns it
        // through that membership.
        ok(call("POST", REST + "/configure/add-owner", "admin", body("group", "team-f", "groupKey", "owners"), false));
        try {
            assertEquals(list("team-f"), groups("", "oscar"));
            send("POST", "/my-group", "oscar", "group", "team-f", "user", array("paul"));
            assertTrue(member("paul", "team-f"));
            // mia is not an owner, yet the call answers 200 and changes nothing, as the checks
            // after it show.
            assertEquals(200, send("DELETE", "/my-group", "mia", "group", "team-f", "user", "K108").status);
            assertEquals(200, send("DELETE", "/user/bulk-remove", "mia", "group", "team-f", "users", array("K108")).status);
            assertTrue(member("paul", "team-f"));
            // The same removal by oscar, an owner through the group, does take effect.
            send("DELETE", "/my-group", "oscar", "group", "team-f", "user", "K108");
            assertFalse(member("paul", "team-f"));
            assertEquals(200, send("POST", "/my-group", "mia", "group", "team-f", "user", array("max")).status);
            assertFalse(member("max", "team-f"));
        } finally {
            leave("team-f", "paul", "max");
        }
    }

    @Test
    public void myGroupsFiltersAndPagingWindow() throws Exception {
        delegate("admin", "team-a", "team-b", "team-c");
        // The literal text "undefined" is treated as no filter.
        assertEquals(list("team-a", "team-b", "team-c"), groups("?filterText=undefined", "admin"));
        assertEquals(list("team-b"), groups("?filterText=m-b", "admin"));
        // Asking for page 5 when there is a single page still returns all three groups, and the
        // pager falls back to 1..1.
        JSONObject r = json(D + "/my-groups?paginate=true&startPage=1&page=5&endPage=5", "admin");
        assertEquals(3, r.getJSONArray("delegatedGroups").length());
        assertPager(r.getJSONObject("pageEntity"), 3, 1, 1, 1);
        r = json(D + "/my-groups?paginate=true&startPage=1&page=3&endPage=5", "admin");
        assertEquals(3, r.getJSONArray("delegatedGroups").length());
        r = json(D + "/my-groups?filterText=zzz" + PAGED, "admin");
        assertEquals(0, r.getJSONArray("delegatedGroups").length());
        // No matches give a total of 0 with page 1 and a window of 1..0.
        assertPager(r.getJSONObject("pageEntity"), 0, 1, 1, 0);
    }

    @Test
    public void pagerOpensItsWindowAndMovesItAtTheEdges() {
        // The first three arguments follow the startPage, page and endPage request values. With
        // 200 items at 20 a page there are 10 pages, and the window spans five of them.
        DelegatedGroupCommonService s = host.component(DelegatedGroupCommonService.class);
        assertWindow(s.positionThePager(1, 1, -1, 45, 20), 1, 3);
        assertWindow(s.positionThePager(1, 1, -1, 200, 20), 1, 5);
        assertWindow(s.positionThePager(3, 5, 7, 200, 20), 3, 7);
        // Page 4, near the end of 1..5, moves the window on by one to 2..6; page 5, at its end,
        // centres it to 3..7.
        assertWindow(s.positionThePager(1, 4, 5, 200, 20), 2, 6);
        assertWindow(s.positionThePager(1, 5, 5, 200, 20), 3, 7);
        // 120 items make 6 pages, so a window centred on page 5 is pulled back to end at 6, giving
        // 2..6.
        assertWindow(s.positionThePager(1, 5, 5, 120, 20), 2, 6);
        assertWindow(s.positionThePager(4, 7, 8, 160, 20), 4, 8);
        // Moving toward the left edge mirrors this: page 4 near start 3 gives 2..6, page 3 at the
        // start centres to 1..5, and page 2 of 2..6 cannot go below page 1.
        assertWindow(s.positionThePager(3, 4, 7, 200, 20), 2, 6);
        assertWindow(s.positionThePager(1, 2, 5, 200, 20), 1, 5);
        assertWindow(s.positionThePager(3, 3, 7, 200, 20), 1, 5);
        assertWindow(s.positionThePager(2, 2, 6, 200, 20), 1, 5);
        assertWindow(s.positionThePager(1, 1, 5, 200, 20), 1, 5);
        // The last page keeps a window ending at page 10.
        assertWindow(s.positionThePager(6, 10, 10, 200, 20), 6, 10);
    }

    @Test
    public void memberListingFlagsNestedAndReadOnlyUsersAndSearches() throws Exception {
        delegate("olivia", "team-a", "ldap-staff");
        JSONArray users = users("team-a" + PAGED, "olivia");
        // nina reaches team-a through a nested group only under Jira, so the flag follows the
        // product.
        assertEquals(isJira(), user(users, "nina").getBoolean("isFromNestedGroup"));
        assertFalse(user(users, "mia").getBoolean("isFromNestedGroup"));
        assertFalse(user(users, "mia").getBoolean("isReadOnly"));
        users = users("ldap-staff" + PAGED, "olivia");
        // rob, a member of ldap-staff, is reported as read-only.
        assertTrue(user(users, "rob").getBoolean("isReadOnly"));
        assertEquals(list("nina"), strings(users("team-a&searchTerm=NESTED", "olivia")));
        // partner.net is not part of max's name, so the search looks beyond names; the pager
        // counts only that one match.
        JSONObject r = json(D + "/my-group?group=team-a&searchTerm=partner.net" + PAGED, "olivia");
        assertEquals(list("max"), strings(r.getJSONArray("delegatedUsers")));
        assertPager(r.getJSONObject("pageEntity"), 1, 1, 1, 1);
    }

    @Test
    public void addingRefreshesTheSearchAndRefusesUnknownOrReadOnlyUsers() throws Exception {
        delegate("olivia", "team-c");
        try {
            // "Plain" finds no member before the add and finds paul right after it, so the search
            // reflects the change at once.
            assertEquals(list(), strings(users("team-c&searchTerm=Plain", "olivia")));
            send("POST", "/my-group", "olivia", "group", "team-c", "user", array("paul"));
            assertEquals(list("paul"), strings(users("team-c&searchTerm=Plain", "olivia")));
            // An unknown name and the read-only user rob are both refused with 400, and rob is not
            // added.
            assertEquals(400, send("POST", "/my-group", "olivia", "group", "team-c", "user", array("nobody")).status);
            assertEquals(400, send("POST", "/my-group", "olivia", "group", "team-c", "user", array("rob")).status);
            assertFalse(member("rob", "team-c"));
        } finally {
            leave("team-c", "paul");
        }
    }

    @Test
    public void removingSparesMyselfAndReadOnlyUsersAndRefreshesTheSearch() throws Exception {
        delegate("olivia", "team-e", "ldap-staff");
        join("team-e", "olivia", "mia");
        try {
            // The call answers 200, yet olivia stays in team-e.
            assertEquals(200, send("DELETE", "/my-group", "olivia", "group", "team-e", "user", "K101").status);
            assertTrue(member("olivia", "team-e"));
            assertEquals(list("mia"), strings(users("team-e&searchTerm=mia", "olivia")));
            send("DELETE", "/my-group", "olivia", "group", "team-e", "user", "K103");
            // After the second removal, the search for mia comes back empty at once.
            assertEquals(list(), strings(users("team-e&searchTerm=mia", "olivia")));
            // Both removal endpoints answer 400 on the read-only group ldap-staff, and rob stays
            // in it.
            assertEquals(400, send("DELETE", "/my-group", "olivia", "group", "ldap-staff", "user", "K106").status);
            assertEquals(400, send("DELETE", "/user/bulk-remove", "olivia", "group", "ldap-staff", "users", array("K106")).status);
            assertTrue(member("rob", "ldap-staff"));
        } finally {
            leave("team-e", "olivia", "mia");
        }
    }

    @Test
    public void findUserFiltersByEmailDomainAndTellsWhenOnlyMembersMatched() throws Exception {
        delegate("olivia", "team-b");
        // max matches only existing members, so the list is empty and isUserExists is true; a
        // search with no match at all leaves the flag unset.
        JSONObject r = find("max");
        assertEquals(list(), strings(r.getJSONArray("delegatedUsers")));
        assertTrue(r.getBoolean("isUserExists"));
        r = find("Inactive");
        assertEquals(list(), strings(r.getJSONArray("delegatedUsers")));
        assertTrue(r.isNull("isUserExists"));
        PluginSettings settings = host.component(PluginSettingsFactory.class).createGlobalSettings();
        try {
            // The entries carry spaces around the comma. With "include" only users of the listed
            // domains remain, leaving oscar of b9's three matches; with "exclude" those users are
            // dropped, leaving mia and olivia.
            settings.put(DOMAINS, " partner.net , other.org");
            settings.put(RADIO, "include");
            assertEquals(list("oscar"), strings(find("er").getJSONArray("delegatedUsers")));
            settings.put(RADIO, "exclude");
            assertEquals(list("mia", "olivia"), strings(find("er").getJSONArray("delegatedUsers")));
        } finally {
            // Storing null clears both keys, so other tests see no domain filter.
            settings.put(DOMAINS, null);
            settings.put(RADIO, null);
        }
    }

    /**
     * Each group is added and then given its owner. add-group is repeated here for groups already
     * delegated in other tests, and ok requires 200 either way.
     */
    private static void delegate(String owner, String... groups) throws Exception {
        for (String g : groups) {
            ok(call("POST", REST + "/configure/add-group", "admin", body("group", g), false));
            ok(call("POST", REST + "/configure/add-owner", "admin", body("group", g, "user", owner), false));
        }
    }

    /**
     * Prefixes /delegation and builds the JSON body from key-value pairs.
     */
    private static Reply send(String method, String path, String user, String... kv) throws Exception {
        return call(method, D + path, user, body(kv), false);
    }

    /**
     * The arguments alternate key and value, so their count must be even; an odd count runs past
     * the end of the array.
     */
    private static String body(String... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.put(kv[i], kv[i + 1]);
        }
        return o.toString();
    }

    /**
     * Returns the JSON array as text, which body then stores as a string value.
     */
    private static String array(String... items) {
        return new JSONArray(Arrays.asList(items)).toString();
    }

    private static Reply ok(Reply r) {
        assertEquals(r.toString(), 200, r.status);
        return r;
    }

    private static JSONObject json(String path, String user) throws Exception {
        return new JSONObject(ok(get(path, user)).body);
    }

    private static JSONObject find(String user) throws Exception {
        return json(D + "/find-user?group=team-b&user=" + user, "olivia");
    }

    private static JSONArray users(String query, String owner) throws Exception {
        return json(D + "/my-group?group=" + query, owner).getJSONArray("delegatedUsers");
    }

    private static List<String> groups(String query, String owner) throws Exception {
        return strings(json(D + "/my-groups" + query, owner).getJSONArray("delegatedGroups"));
    }

    private static boolean favourite(String owner, String group) throws Exception {
        // Throws if the owner's listing lacks the group.
        return json(D + "/my-groups", owner).getJSONObject("groupsInfo").getJSONObject(group).getBoolean("isFavorite");
    }

    private static UserDirectory dir() {
        return host.component(UserDirectory.class);
    }

    private static boolean member(String user, String group) {
        // Asks the directory directly, by user name, without going through REST.
        return dir().isMember(dir().user(user), group);
    }

    private static void join(String group, String... users) throws Exception {
        for (String u : users) {
            dir().addMember(u, group);
        }
    }

    private static void leave(String group, String... users) throws Exception {
        for (String u : users) {
            dir().removeMember(u, group);
        }
    }

    private static String owners(JSONObject group) {
        return group.getString("userOwners") + " " + group.getString("groupOwners");
    }

    private static List<String> list(String... items) {
        return Arrays.asList(items);
    }

    private static List<String> strings(JSONArray a) {
        List<String> out = new ArrayList<>();
        for (Object o : a) {
            // Handles both arrays of objects with a name field and arrays of plain strings.
            out.add(o instanceof JSONObject ? ((JSONObject) o).getString("name") : (String) o);
        }
        return out;
    }

    private static JSONObject user(JSONArray users, String name) {
        // A missing name gives index -1, and getJSONObject then throws.
        return users.getJSONObject(strings(users).indexOf(name));
    }

    private static void assertPager(JSONObject p, int total, int page, int start, int end) {
        // Compares all four values as one string, so a failure shows the whole pager.
        assertEquals(total + " " + page + " " + start + " " + end,
                p.getInt("totalSize") + " " + p.getInt("page") + " " + p.getInt("startPage") + " " + p.getInt("endPage"));
    }

    private static void assertWindow(PagerEntity p, int start, int end) {
        assertEquals(start + ".." + end, p.getStartPage() + ".." + p.getEndPage());
    }
}
