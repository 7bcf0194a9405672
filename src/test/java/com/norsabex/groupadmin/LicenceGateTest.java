/*
 * Runs a host without the test licence manager and seeds one delegation directly. It then checks
 * that every admin and owner REST call answers 204 with no content, and that both admin pages
 * carry the missing-licence message.
 */
package com.norsabex.groupadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norsabex.groupadmin.ao.DelegationService;

import org.junit.BeforeClass;
import org.junit.Test;

/** With the host's own licence stand-in, which answers "no licence": the gates of JOBS.md. */
public class LicenceGateTest extends HostTestSupport {

    @BeforeClass
    public static void start() throws Exception {
        startHost(false);
        // Seeded through DelegationService because /configure/add-group is itself one of the calls
        // below that answer 204 here.
        host.component(DelegationService.class).addGroupDelegation("team-a");
        host.component(DelegationService.class).addUserOwner("team-a", "K101");
    }

    @Test
    public void everyLicenceGatedCallAnswers204AndThePagesShowTheLicenceMessage() throws Exception {
        String[] adminCalls = {"GET /configure/groups", "POST /configure/add-group", "DELETE /configure/remove-group-delegation",
                "POST /configure/add-owner", "DELETE /configure/remove-owner", "DELETE /configure/bulk-remove-owner",
                "GET /configure/find-all-groups?query=t&exclude=x", "GET /configure/find-all-groups-contain?search=t",
                "GET /configure/find-all-groups-contain-for-exclude?search=t", "GET /configure/find-users-in-group?group=team-a",
                "GET /configure/find-users?query=m", "GET /delegation/getAll", "GET /delegation/getGroup/team-a"};
        String[] ownerCalls = {"GET /delegation/my-groups", "GET /delegation/my-favorite-groups", "GET /delegation/my-recent-groups",
                "GET /delegation/my-preferred-view", "GET /delegation/my-group?group=team-a", "POST /delegation/my-group",
                "DELETE /delegation/my-group", "DELETE /delegation/user/bulk-remove", "GET /delegation/find-user?user=m&group=team-a"};
        for (String[] calls : new String[][]{adminCalls, ownerCalls}) {
            for (String request : calls) {
                String[] parts = request.split(" ");
                // Every non-GET call gets the same body with group, user and users fields, so each
                // endpoint finds the field it reads; user and users hold JSON arrays written as
                // strings.
                String body = parts[0].equals("GET") ? null : "{\"group\":\"team-a\",\"user\":\"[\\\"mia\\\"]\",\"users\":\"[\\\"K103\\\"]\"}";
                // The identity comparison with adminCalls picks admin for that list and olivia for
                // the owner list.
                Reply reply = call(parts[0], REST + parts[1], calls == adminCalls ? "admin" : "olivia", body, false);
                // The request string is the assertion message, so a failure names the call that
                // failed.
                assertEquals(request, 204, reply.status);
            }
        }
        for (String page : new String[]{"delegated-groups/admin", "delegated-groups/general-configuration"}) {
            assertTrue(page, get("/plugins/servlet/" + page, "admin").body.contains(
                    "Delegated Group Management requires a license in order to function. No valid license was found."));
        }
    }
}
