/*
 * Serves the admin REST calls under /configure: searching groups and users, creating and deleting
 * delegated groups, adding and removing their user and group owners, and listing the configured
 * delegated groups one page at a time. Every endpoint first requires an admin caller (otherwise
 * 403) and then a valid license (otherwise 204 with no body). Each change is written twice through
 * DelegationService, once to the current owner records and once to the matching "Old" records, and
 * most changes post one analytics event. Browser callers, detected by User-Agent, get the
 * refreshed paged listing back. Other callers get a JSON summary of the affected group or an error
 * message.
 */
package com.norsabex.groupadmin.rest;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.norsabex.groupadmin.Constants;
import com.norsabex.groupadmin.analytics.DelGroupsAnalytics;
import com.norsabex.groupadmin.analytics.EventType;
import com.norsabex.groupadmin.ao.DelegationGroup;
import com.norsabex.groupadmin.ao.DelegationService;
import com.norsabex.groupadmin.ao.GroupOwner;
import com.norsabex.groupadmin.ao.UserOwner;
import com.norsabex.groupadmin.product.ProductService;
import com.norsabex.groupadmin.services.DelegatedGroupCommonService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/configure")
public class GlobalConfigurationEndPoints {

    private final DelegationService delegationService;
    private final UserManager userManager;

    private final ProductService productService;

    /**
     * Read by isInValid on every request, so a license that changes is picked up without
     * restarting this resource.
     */
    private final PluginLicenseManager pluginLicenseManager;
    private final DelegatedGroupCommonService delegatedGroupCommonService;
    /**
     * Receives at most one event per kind of change per request, however many owners that request
     * adds or removes.
     */
    private final DelGroupsAnalytics delGroupsAnalytics;
    /**
     * Used only to read the global comma-separated list of groups that the group search must never
     * offer.
     */
    private final PluginSettingsFactory pluginSettingsFactory;

    private static final Logger logger = LoggerFactory.getLogger(DelegationEndPoints.class);

    /**
     * Only stores its collaborators. No permission or license check happens here; each endpoint
     * does those checks itself on every call.
     */
    public GlobalConfigurationEndPoints(DelegationService delegationService,
                                        UserManager userManager,
                                        ProductService productService,
                                        PluginLicenseManager pluginLicenseManager,
                                        DelegatedGroupCommonService delegatedGroupCommonService,
                                        DelGroupsAnalytics delGroupsAnalytics,
                                        PluginSettingsFactory pluginSettingsFactory) {
        this.delegationService = delegationService;
        this.userManager = userManager;
        this.productService = productService;
        this.pluginLicenseManager = pluginLicenseManager;
        this.delegatedGroupCommonService = delegatedGroupCommonService;
        this.delGroupsAnalytics = delGroupsAnalytics;
        this.pluginSettingsFactory = pluginSettingsFactory;
    }

    /**
     * @param req the request carrying the "query" and "exclude" parameters
     * @return A Response with all the groups beginning with the searchterm
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/find-all-groups")
    public Response findAllOfTheGroups(@Context HttpServletRequest req) {
        // getRemoteUserKey is null for an anonymous caller, so the null test comes first and keeps
        // isAdmin from being asked about a null key; anonymous and non-admin callers both get 403.
        if (userManager.getRemoteUserKey() != null && userManager.isAdmin(userManager.getRemoteUserKey())) {
            // An unlicensed or invalid-license instance answers 204 with no body rather than an
            // error status, so the client just sees no results.
            if (isInValid()) {
                return Response.status(204).build();
            }
            final String search = req.getParameter("query");
            final String excludedGroup = req.getParameter("exclude");

            // The response is wrapped as {"results": [...]} rather than sent as a bare list.
            final Map<String, List<String>> groupsContainer = new WeakHashMap<String, List<String>>();
            final List<String> groups = productService.getGroupsStartingWith(search, excludedGroup);
            // The setting is read on each call, so edits to the excluded list take effect on the
            // next search.
            Object excludedGroupsFromDelegation = pluginSettingsFactory.createGlobalSettings().
                    get("norsabex.delegated.group.global.configuration.excludeGroups");
            if (excludedGroupsFromDelegation != null) {
                // Names are split on commas only and matched exactly, so a space after a comma
                // becomes part of the name. For example, the setting "a, b" removes "a" but only
                // removes a group literally named " b".
                String[] groupArr = ((String) excludedGroupsFromDelegation).split(",");
                for (String group : groupArr) {
                    // List.remove(Object) drops only the first match, which is enough as long as
                    // the product returns each group name once.
                    groups.remove(group);
                }
            }

            groupsContainer.put("results", groups);
            return Response.ok(groupsContainer).build();
        } else {
            return Response.status(403).build();
        }
    }

    /**
     * @param search the search criteria
     * @return groups containing the search term
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/find-all-groups-contain")
    public Response findAllOfTheGroupsContain(@QueryParam("search") final String search, @QueryParam("group") final String delegatedGroupName) {
        if (userManager.getRemoteUserKey() != null && userManager.isAdmin(userManager.getRemoteUserKey())) {
            if (isInValid()) {
                return Response.status(204).build();
            }
            // The product's list is returned as is, with no global exclusions applied, unlike
            // find-all-groups.
            return Response.ok(productService.getGroupsContain(search, delegatedGroupName)).build();
        } else {
            return Response.status(403).build();
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/find-all-groups-contain-for-exclude")
    public Response findAllOfTheGroupsContainForExclude(@QueryParam("search") final String search, @QueryParam("group") final String delegatedGroupName) {
        if (userManager.getRemoteUserKey() != null && userManager.isAdmin(userManager.getRemoteUserKey())) {
            if (isInValid()) {
                return Response.status(204).build();
            }
            // Offers candidate groups minus every group that is already delegated. For example, a
            // search giving [a, b, c] with b already delegated returns [a, c].
            List<String> groups = productService.getGroupsContain(search, delegatedGroupName);
            List<String> delegatedGroups = delegationService.getAllDelegatedGroupNames();
            //removing already delegated groups
            for (String group : delegatedGroups) {
                groups.remove(group);
            }

            return Response.ok(groups).build();
        } else {
            return Response.status(403).build();
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/find-users-in-group")
    public Response findUsersInGroup(@QueryParam("group") final String groupName) {
        if (userManager.getRemoteUserKey() != null && userManager.isAdmin(userManager.getRemoteUserKey())) {
            if (isInValid()) {
                return Response.status(204).build();
            }
            logger.debug("Looking for group " + groupName);
            // Returns whatever the product reports for the group name; an unknown group is not
            // turned into a 404 here.
            return Response.ok(productService.getUsersInGroup(groupName)).build();
        } else {
            return Response.status(403).build();
        }
    }

    /**
     * @param userName the search criteria
     * @return users contains search term
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/find-users")
    public Response findUsers(@QueryParam("query") final String userName, @QueryParam("group") final String delegatedGroupName) {
        if (userManager.getRemoteUserKey() != null && userManager.isAdmin(userManager.getRemoteUserKey())) {
            if (isInValid()) {
                return Response.status(204).build();
            }
            logger.debug("Looking for users ");
            // Both the search text and the delegated group name go to the product search, which
            // decides how the delegated group narrows the matches.
            return Response.ok(productService.finderUsers(userName, delegatedGroupName)).build();
        } else {
            return Response.status(403).build();
        }
    }


    /**
     * add user or group as a delegate to existing delegated group
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/add-owner")
    public Response addUser(Map<String, String> data, @Context HttpServletRequest request) {
        if (userManager.getRemoteUserKey() != null && userManager.isAdmin(userManager.getRemoteUserKey())) {
            if (isInValid()) {
                return Response.status(Response.Status.NO_CONTENT).build();
            }

            // With no body none of the keys can be read, so the call stops with 400 before
            // anything is written.
            if (data == null) {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }

            logger.debug("addUser data:" + data);

            // Body keys: groupKey is a comma-separated list of owner group names, userKey a
            // comma-separated list of user keys, group the delegated group being changed, and user
            // a comma-separated list of usernames that only non-browser callers send.
            String groupKey = data.get("groupKey");
            String userKey = data.get("userKey");
            String group = data.get("group");
            String user = data.get("user");

            String[] users = null;
            String[] groups = null;

            // For non-browser callers, usernames are turned into user keys, and any unknown name
            // stops the call with 404 before anything is written. Example: user "ann,bob" with bob
            // unknown gives "'User/s bob' not found". When every name resolves, the joined keys
            // replace any userKey sent in the body.
            if (!isBrowserBasedClient(request)) {
                if (StringUtils.isNotBlank(user)) {
                    users = user.split(",");
                    StringBuilder notFoundUsers = new StringBuilder();
                    StringBuilder userKeysFromUser = new StringBuilder();
                    for (String userName : users) {
                        final UserProfile userProfile = userManager.getUserProfile(userName);
                        if (userProfile != null) {
                            userKeysFromUser.append(userProfile.getUserKey().getStringValue());
                            userKeysFromUser.append(",");
                        } else {
                            notFoundUsers.append(userName);
                            notFoundUsers.append(",");
                        }
                    }

                    if (StringUtils.isNotBlank(notFoundUsers.toString())) {
                        // Each name was appended with a trailing comma, so the final comma is cut
                        // off before the name list goes into the message.
                        String notFoundUsersStr = notFoundUsers.toString().endsWith(",") ?
                                notFoundUsers.toString().substring(0, notFoundUsers.length() - 1) : notFoundUsers.toString();
                        return Response.status(Response.Status.NOT_FOUND).entity("{\"message\": \"'User/s " + notFoundUsersStr + "' not found\"}").build();
                    }

                    if (StringUtils.isNotBlank(userKeysFromUser.toString())) {
                        userKey = userKeysFromUser.toString().endsWith(",") ?
                                userKeysFromUser.toString().substring(0, userKeysFromUser.toString().length() - 1) : userKeysFromUser.toString();
                    }
                }
            }

            // Non-browser callers must name only existing owner groups; one missing group rejects
            // the whole request with 404, again before any write.
            if (!isBrowserBasedClient(request) && StringUtils.isNoneBlank(groupKey)) {
                groups = groupKey.split(",");
                StringBuilder notFoundGroups = new StringBuilder();
                for (String groupName : groups) {
                    if (!productService.isGroupExists(groupName)) {
                        notFoundGroups.append(groupName);
                        notFoundGroups.append(",");
                    }
                }

                if (StringUtils.isNotBlank(notFoundGroups.toString())) {
                    String notFoundGroupsStr = notFoundGroups.toString().endsWith(",") ?
                            notFoundGroups.toString().substring(0, notFoundGroups.length() - 1) : notFoundGroups.toString();
                    return Response.status(Response.Status.NOT_FOUND)
                            .entity("{\"message\": \"'Group/s " + notFoundGroupsStr + "' not found\"}").build();
                }
            }

            String[] userKeys = null;
            String[] groupKeys = null;
            // A null or blank userKey leaves userKeys null, which turns off both user-owner loops
            // below.
            if (StringUtils.isNoneBlank(userKey)) {
                userKeys = userKey.split(",");
            }

            if (!StringUtils.isBlank(groupKey)) {
                groupKeys = groupKey.split(",");
            }

            // Owners are added only when the delegated group name is present. One event is posted
            // even when several keys are added.
            if (userKeys != null && StringUtils.isNoneBlank(group)) {
                for (String key : userKeys) {
                    delegationService.addUserOwner(group, key);
                }
                delGroupsAnalytics.postEventInfo(EventType.ADDED_OWNER_USER_TO_DELEGATED_GROUP);
            }

            if (groupKeys != null && StringUtils.isNoneBlank(group)) {
                for (String key : groupKeys) {
                    // Browser callers skip the earlier group check, so owner groups that do not
                    // exist are skipped here without any error.
                    if (productService.isGroupExists(key)) {
                        delegationService.addGroupOwner(group, key);
                    }
                }
                delGroupsAnalytics.postEventInfo(EventType.ADDED_OWNER_GROUP_TO_DELEGATED_GROUP);
            }

            /*keep the old delegation records in sync*/
            if (StringUtils.isBlank(groupKey) && StringUtils.isNoneBlank(userKey)) {
                for (String key : userKeys) {
                    if (productService.doesUserExistAndIsActive(key)) {
                        delegationService.addGroupDelegationOld(group, key);
                    }
                }
            }
            // groupKeys is non-null here because the same non-blank test set it above.
            if (StringUtils.isNoneBlank(groupKey)) {
                for (String key : groupKeys) {
                    if (productService.isGroupExists(key)) {
                        delegationService.addGroupOwnerDelegationOld(group, key);
                    }
                }
            }
            //for page entity
            int startPage = 1, page = 1, endPage = -1;
            String searchTerm = "";
            if (StringUtils.isNoneBlank(data.get("startPage"))) {
                startPage = Integer.parseInt(data.get("startPage"));
            }
            if (StringUtils.isNoneBlank(data.get("page"))) {
                page = Integer.parseInt(data.get("page"));
            }
            if (StringUtils.isNoneBlank(data.get("endPage"))) {
                endPage = Integer.parseInt(data.get("endPage"));
            }
            if (StringUtils.isNoneBlank(data.get("searchTerm"))) {
                searchTerm = data.get("searchTerm");
            }
            // Browser callers get the refreshed page of delegated groups instead of a per-group
            // summary.
            if (isBrowserBasedClient(request)) {
                return getAllConfiguredGroups(startPage, page, endPage, searchTerm);
            }

            // The checks below run after the writes, so a 404 from here reports problems but does
            // not undo owners already added.
            boolean success = true;
            StringBuilder message = new StringBuilder();
            message.append("{\"message\":\"");
            // This test covers only the target group, so a bad target can still sit beside owners
            // that were written above.
            if (!productService.isGroupExists(group)) {
                message.append("Delegated group " + group + " not found. ");
                success = false;
            }
            if (StringUtils.isNoneBlank(groupKey)) {
                StringBuilder groupOwners = new StringBuilder();
                for (String key : groupKeys) {
                    if (!productService.isGroupExists(key)) {
                        groupOwners.append(key);
                        groupOwners.append(",");
                    }
                }
                if (StringUtils.isNotBlank(groupOwners.toString())) {
                    String groupOwnersStr = groupOwners.toString().endsWith(",") ?
                            groupOwners.toString().substring(0, groupOwners.length() - 1) : groupOwners.toString();
                    message.append("Group owner/s " + groupOwnersStr + " not found.");
                    success = false;
                }
            }
            // Only non-browser callers reach this point. Since user is non-blank, users was set by
            // the split at the top, so the loop never sees null. Usernames, not keys, are passed
            // to the active check.
            if (StringUtils.isNoneBlank(user)) {
                StringBuilder userOwners = new StringBuilder();
                for (String key : users) {
                    if (!productService.doesUserExistAndIsActive(key)) {
                        userOwners.append(key);
                        userOwners.append(",");
                    }
                }

                if (StringUtils.isNotBlank(userOwners.toString())) {
                    String userOwnersStr = userOwners.toString().endsWith(",") ?
                            userOwners.toString().substring(0, userOwners.length() - 1) : userOwners.toString();
                    message.append("User owner/s " + userOwnersStr + " not found or not active.");
                    success = false;
                }
            }
            message.append("\"}");

            logger.debug("addUser message:" + message.toString());

            // On success the body is the group's owner summary from getDelegatedGroupAsStr;
            // otherwise it is the collected message, with status 404.
            return Response.status(success ? Response.Status.OK : Response.Status.NOT_FOUND).entity(success ? getDelegatedGroupAsStr(group) : message.toString()).build();
        }
        return Response.status(Response.Status.FORBIDDEN).build();
    }

    /**
     * remove delegate from existing delegated group
     */
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/remove-owner")
    public Response removeUser(Map<String, String> data, @Context HttpServletRequest request) {
        if (userManager.getRemoteUserKey() != null && userManager.isAdmin(userManager.getRemoteUserKey())) {
            if (isInValid()) {
                return Response.status(Response.Status.NO_CONTENT).build();
            }

            if (data == null) {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }

            logger.debug("removeUser data:" + data);

            String groupKey = data.get("groupKey");
            String userKey = data.get("userKey");
            String group = data.get("group");
            String user = data.get("user");

            boolean notOwnerUser = false, notOwnerGroup = false;

            // For non-browser callers, user holds a single username, not split on commas, and its
            // resolved key replaces userKey. An unknown name stops the call with 404 before any
            // removal.
            if (!isBrowserBasedClient(request)) {
                if (StringUtils.isNotBlank(user)) {
                    final UserProfile userProfile = userManager.getUserProfile(user);
                    if (userProfile != null) {
                        userKey = userProfile.getUserKey().getStringValue();
                    } else {
                        return Response.status(Response.Status.NOT_FOUND).entity("{\"message\": \"'" + user + "' not found\"}").build();
                    }
                }
            }

            // Ownership is tested before removing, because afterwards the owner would be missing
            // either way. The test needs the target group to exist, and it uses keys of owners
            // whose profiles still resolve, so an owner whose profile has gone counts as not an
            // owner.
            if (StringUtils.isNoneBlank(userKey) && productService.isGroupExists(group) && !getUserOwners(group).contains(userKey)) {
                notOwnerUser = true;
            }

            if (StringUtils.isNoneBlank(groupKey) && productService.isGroupExists(group) && !getGroupOwners(group).contains(groupKey)) {
                notOwnerGroup = true;
            }

            // Removal runs whether or not the caller was an owner; the flags above only shape the
            // reply to non-browser callers.
            if (data != null && !StringUtils.isBlank(userKey)) {
                delegationService.removeUserOwner(group, userKey);
                delGroupsAnalytics.postEventInfo(EventType.REMOVED_OWNER_USER_FROM_DELEGATED_GROUP);
            }

            if (data != null && !StringUtils.isBlank(groupKey)) {
                delegationService.removeGroupOwner(group, groupKey);
                delGroupsAnalytics.postEventInfo(EventType.REMOVED_OWNER_GROUP_FROM_DELEGATED_GROUP);
            }

            //remove the old delegation records as well
            if (data != null && groupKey == null) {
                delegationService.removeGroupDelegationOld(group, userKey);
            } else if (data != null && groupKey != null) {
                delegationService.removeGroupDelegationOld(group, userKey, groupKey);
            }

            //For page entity
            int startPage = 1, page = 1, endPage = -1;
            // Page values come from the body in the same way as in addUser, and a non-numeric
            // value throws while parsing.
            String searchTerm = "";
            if (StringUtils.isNoneBlank(data.get("startPage"))) {
                startPage = Integer.parseInt(data.get("startPage"));
            }
            if (StringUtils.isNoneBlank(data.get("page"))) {
                page = Integer.parseInt(data.get("page"));
            }
            if (StringUtils.isNoneBlank(data.get("endPage"))) {
                endPage = Integer.parseInt(data.get("endPage"));
            }
            if (StringUtils.isNoneBlank(data.get("searchTerm"))) {
                searchTerm = data.get("searchTerm");
            }
            if (isBrowserBasedClient(request)) {
                return getAllConfiguredGroups(startPage, page, endPage, searchTerm);
            }

            boolean success = true;
            StringBuilder message = new StringBuilder();
            message.append("{\"message\":\"");
            // The reply is checked only after the removal, so a 404 here can follow a removal that
            // was already written.
            if (!productService.isGroupExists(group)) {
                message.append("Delegated group " + group + " not found. ");
                success = false;
            }
            if (StringUtils.isNoneBlank(groupKey) && !productService.isGroupExists(groupKey)) {
                message.append("Group owner " + groupKey + " not found. ");
                success = false;
            }
            // The active check uses the username, while the message shows the resolved key.
            if (StringUtils.isNoneBlank(user) && !productService.doesUserExistAndIsActive(user)) {
                message.append("User owner " + userKey + " not found or is not active. ");
                success = false;
            }

            // A caller who is not an owner still gets 404 even though nothing was there to remove.
            if (notOwnerUser) {
                message.append("User " + user + "/" + userKey + " is not owner for Delegated group " + group + ". ");
                success = false;
            }

            if (notOwnerGroup) {
                message.append("Group " + groupKey + " is not owner for Delegated group " + group + ". ");
                success = false;
            }
            message.append("\"}");

            logger.debug("removeUser message:" + message.toString());

            return Response.status(success ? Response.Status.OK : Response.Status.NOT_FOUND)
                    .entity(success ? getDelegatedGroupAsStr(group) : message.toString()).build();
        }
        return Response.status(Response.Status.FORBIDDEN).build();
    }


    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/bulk-remove-owner")
    public Response removeOwnerAcrossGroups(Map<String, String> data, @Context HttpServletRequest request) {
        if (userManager.getRemoteUserKey() != null && userManager.isAdmin(userManager.getRemoteUserKey())) {
            if (isInValid()) {
                return Response.status(Response.Status.NO_CONTENT).build();
            }

            if (data == null) {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }

            logger.debug("removeUser data across groups:" + data);

            // Same body keys as remove-owner. The owner is taken off every delegated group, but
            // group is still used for the ownership checks and for the reply.
            String groupKey = data.get("groupKey");
            String userKey = data.get("userKey");
            String group = data.get("group");
            String user = data.get("user");

            boolean notOwnerUser = false, notOwnerGroup = false;

            // Same single-username lookup as remove-owner; an unknown name returns 404 before
            // anything is removed.
            if (!isBrowserBasedClient(request)) {
                if (StringUtils.isNotBlank(user)) {
                    final UserProfile userProfile = userManager.getUserProfile(user);
                    if (userProfile != null) {
                        userKey = userProfile.getUserKey().getStringValue();
                    } else {
                        return Response.status(Response.Status.NOT_FOUND).entity("{\"message\": \"'" + user + "' not found\"}").build();
                    }
                }
            }

            // These flags compare against the single group named in the body, not against every
            // group the bulk removal touches.
            if (StringUtils.isNoneBlank(userKey) && productService.isGroupExists(group) && !getUserOwners(group).contains(userKey)) {
                notOwnerUser = true;
            }

            if (StringUtils.isNoneBlank(groupKey) && productService.isGroupExists(group) && !getGroupOwners(group).contains(groupKey)) {
                notOwnerGroup = true;
            }

            // Clears the user key from every delegated group in one call and posts one event for
            // it.
            if (data != null && !StringUtils.isBlank(userKey)) {
                delegationService.removeUserOwnerInBulk(userKey);
                delGroupsAnalytics.postEventInfo(EventType.REMOVED_OWNER_USER_ACROSS_ALL_DELEGATED_GROUPS);
            }

            if (data != null && !StringUtils.isBlank(groupKey)) {
                delegationService.removeGroupOwnerInBulk(groupKey);
                delGroupsAnalytics.postEventInfo(EventType.REMOVED_OWNER_GROUP_ACROSS_ALL_DELEGATED_GROUPS);
            }

            //remove the old delegation records as well
            if (data != null && groupKey == null) {
                delegationService.removeGroupDelegationOldInBulk(userKey);
            } else if (data != null && groupKey != null) {
                delegationService.removeGroupDelegationOldInBulk(userKey, groupKey);
            }

            //For page entity
            int startPage = 1, page = 1, endPage = -1;
            String searchTerm = "";
            if (StringUtils.isNoneBlank(data.get("startPage"))) {
                startPage = Integer.parseInt(data.get("startPage"));
            }
            if (StringUtils.isNoneBlank(data.get("page"))) {
                page = Integer.parseInt(data.get("page"));
            }
            if (StringUtils.isNoneBlank(data.get("endPage"))) {
                endPage = Integer.parseInt(data.get("endPage"));
            }
            if (StringUtils.isNoneBlank(data.get("searchTerm"))) {
                searchTerm = data.get("searchTerm");
            }
            if (isBrowserBasedClient(request)) {
                return getAllConfiguredGroups(startPage, page, endPage, searchTerm);
            }

            boolean success = true;
            StringBuilder message = new StringBuilder();
            message.append("{\"message\":\"");
            // After a bulk change the reply still summarizes only the one delegated group named in
            // the body, and reports 404 if it is missing.
            if (!productService.isGroupExists(group)) {
                message.append("Delegated group " + group + " not found. ");
                success = false;
            }
            if (StringUtils.isNoneBlank(groupKey) && !productService.isGroupExists(groupKey)) {
                message.append("Group owner " + groupKey + " not found. ");
                success = false;
            }
            if (StringUtils.isNoneBlank(user) && !productService.doesUserExistAndIsActive(user)) {
                message.append("User owner " + userKey + " not found or is not active. ");
                success = false;
            }

            if (notOwnerUser) {
                message.append("User " + user + "/" + userKey + " is not owner for Delegated group " + group + ". ");
                success = false;
            }

            if (notOwnerGroup) {
                message.append("Group " + groupKey + " is not owner for Delegated group " + group + ". ");
                success = false;
            }
            message.append("\"}");

            logger.debug("removeUser message:" + message.toString());

            return Response.status(success ? Response.Status.OK : Response.Status.NOT_FOUND)
                    .entity(success ? getDelegatedGroupAsStr(group) : message.toString()).build();
        }
        return Response.status(Response.Status.FORBIDDEN).build();
    }


    /**
     * remove existing delegated group
     */
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/remove-group-delegation")
    public Response removeDelegationFromGroup(Map<String, String> data) {
        // Both the current and the Old record of the delegation are removed, and the listing is
        // returned whatever the User-Agent.
        if (userManager.getRemoteUserKey() != null && userManager.isAdmin(userManager.getRemoteUserKey())) {
            if (isInValid()) {
                return Response.status(204).build();
            }
            // The delegation record is removed first and the event posted before the Old record is
            // cleared.
            delegationService.removeGroupDelegation(data.get("group"));
            delGroupsAnalytics.postEventInfo(EventType.DELEGATED_GROUP_REMOVED);
            delegationService.removeGroupDelegationOld(data.get("group"));
            //For page entity
            int startPage = 1, page = 1, endPage = -1;
            String searchTerm = "";
            // These page values position the listing returned below, as in the other endpoints.
            if (StringUtils.isNoneBlank(data.get("startPage"))) {
                startPage = Integer.parseInt(data.get("startPage"));
            }
            if (StringUtils.isNoneBlank(data.get("page"))) {
                page = Integer.parseInt(data.get("page"));
            }
            if (StringUtils.isNoneBlank(data.get("endPage"))) {
                endPage = Integer.parseInt(data.get("endPage"));
            }
            if (StringUtils.isNoneBlank(data.get("searchTerm"))) {
                searchTerm = data.get("searchTerm");
            }

            return getAllConfiguredGroups(startPage, page, endPage, searchTerm);
        } else {
            return Response.status(403).build();
        }
    }

    /**
     * add new delegated group
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/add-group")
    public Response addGroup(Map<String, String> data, @Context HttpServletRequest request) {
        if (userManager.getRemoteUserKey() != null && userManager.isAdmin(userManager.getRemoteUserKey())) {
            if (isInValid()) {
                return Response.status(204).build();
            }
            // A body is required; a blank group name is also rejected below, both with 400.
            if (data == null) {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
            logger.debug("addUser data:" + data);

            String group = data.get("group");

            if (StringUtils.isBlank(group)) {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }

            //For page entity
            int startPage = 1, page = 1, endPage = -1;
            String searchTerm = "";
            // These page values are parsed before the branch but only used when a browser caller
            // gets the listing.
            if (StringUtils.isNoneBlank(data.get("startPage"))) {
                startPage = Integer.parseInt(data.get("startPage"));
            }
            if (StringUtils.isNoneBlank(data.get("page"))) {
                page = Integer.parseInt(data.get("page"));
            }
            if (StringUtils.isNoneBlank(data.get("endPage"))) {
                endPage = Integer.parseInt(data.get("endPage"));
            }
            if (StringUtils.isNoneBlank(data.get("searchTerm"))) {
                searchTerm = data.get("searchTerm");
            }

            // Browser callers pass one name, with no split and no existence check, and get the
            // paged listing back.
            if (isBrowserBasedClient(request)) {
                delegationService.addGroupDelegationOld(group, null);
                delegationService.addGroupDelegation(group);
                delGroupsAnalytics.postEventInfo(EventType.DELEGATED_GROUP_ADDED);
            } else {
                // LinkedHashMap keeps the order of names in the request. Each entry holds either
                // the group's JSON summary or a not-found message. Example: "g1,nope" gives {g1:
                // summary, nope: "'nope' not found"}, and the status is 200 even when some names
                // fail.
                Map<String, String> result = new LinkedHashMap<>();
                for (String groupName : group.split(",")) {
                    if (productService.isGroupExists(groupName)) {
                        delegationService.addGroupDelegationOld(groupName, null);
                        delegationService.addGroupDelegation(groupName);
                        result.put(groupName, getDelegatedGroupAsStr(groupName));
                    } else {
                        result.put(groupName, "{\"message\":\"'" + groupName + "' not found \"}");
                    }
                }
                return Response.status(Response.Status.OK).entity(result).build();
            }

            return getAllConfiguredGroups(startPage, page, endPage, searchTerm);
        }
        return Response.status(403).build();
    }


    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/groups")
    public Response getAllConfiguredGroups(@DefaultValue("1") @QueryParam("startPage") Integer startPage,
                                           @DefaultValue("1") @QueryParam("page") Integer page,
                                           @DefaultValue("-1") @QueryParam("endPage") Integer endPage,
                                           @DefaultValue("") @QueryParam("searchTerm") String searchTerm) {
        if (userManager.getRemoteUserKey() != null && userManager.isAdmin(userManager.getRemoteUserKey())) {
            if (isInValid()) {
                return Response.status(204).build();
            }

            // The response holds three entries: pageEntity, delegatedGroups and applicationType.
            Map<String, Object> paginatedGroups = new WeakHashMap<>();
            List<DelegationGroup> delegatedGroups;

            int totalGroups;
            // The total depends on whether a search term filters the delegated groups, so the page
            // count matches what the filtered page query returns.
            if (StringUtils.isNoneBlank(searchTerm)) {
                totalGroups = delegationService.getfilteredDelegatedGroupsSize(searchTerm);
            } else {
                totalGroups = delegationService.getDelegationGroupCount();
            }
            // The page size is the same value passed to positionThePager below. The division is
            // done in floating point so a partial page still counts. Example: 41 groups give
            // ceil(2.05) = 3 pages, and 0 groups give 0 pages.
            int totalPage = (int) Math.ceil(totalGroups / (double) Constants.ADMIN_PAGE_SIZE);

            // When the requested window ends past the last page, for example after deletions, the
            // window moves to end on the last page. Example with 3 pages and startPage 1, page 5,
            // endPage 5: page becomes 3, endPage 3, startPage 3-4=-1, clamped to 1. With one page,
            // start and end are both 1, and endPage becomes -1. The page is moved only if it was
            // the window's last page.
            if (totalPage < endPage) {
                // Objects.equals compares the boxed Integer values; == would compare references,
                // which fails for values outside the small Integer cache.
                if (Objects.equals(page, endPage)) {
                    page = totalPage;
                }
                endPage = totalPage;
                startPage = endPage - 4;
                if (startPage < 1) {
                    startPage = 1;
                }
                if (Objects.equals(endPage, startPage)) {
                    endPage = -1;
                }
            } else if (endPage < startPage + 4) {
                int reqEndPage = startPage + 4;
                endPage = reqEndPage <= totalPage ? reqEndPage : totalPage;
            }

            // With 0 groups the page count is 0, so the branch above sets endPage to 0; this puts
            // it back to -1.
            if (totalGroups == 0) {
                endPage = -1;
            }

            paginatedGroups.put("pageEntity", delegatedGroupCommonService.positionThePager(startPage, page, endPage, totalGroups, Constants.ADMIN_PAGE_SIZE));

            if (!StringUtils.isBlank(searchTerm)) {
                // The rows come from the same filter or no filter that was used to count
                // totalGroups.
                delegatedGroups = delegationService.getPaginatedFilteredDelegatedGroups(searchTerm, page);
            } else {
                delegatedGroups = delegationService.getPaginatedDelegatedGroups(page);
            }

            // Rows that share a group name are merged into one entity, and LinkedHashMap keeps the
            // order in which the service returned them.
            Map<String, GroupOwnerEntity> groups = new LinkedHashMap<String, GroupOwnerEntity>();
            for (DelegationGroup delegation : delegatedGroups) {
                GroupOwnerEntity groupOwnerEntity;
                if (groups.containsKey(delegation.getGroupName())) {
                    groupOwnerEntity = groups.get(delegation.getGroupName());
                } else {
                    groupOwnerEntity = new GroupOwnerEntity();
                    groupOwnerEntity.setGroup(delegation.getGroupName());
                    groupOwnerEntity.setOwners(new ArrayList<UserEntity>());
                }
                for (UserOwner userOwner : delegation.getUserOwners()) {
                    // User owners are looked up by stored key; any whose profile no longer
                    // resolves are left out of the listing.
                    final UserProfile userProfile = userManager.getUserProfile(new UserKey(userOwner.getOwnerKey()));
                    if (userProfile != null) {
                        UserEntity userEntity = new UserEntity();
                        userEntity.setKey(userProfile.getUserKey().getStringValue());
                        userEntity.setDisplayName(userProfile.getFullName());
                        userEntity.setIsGroup(false);
                        groupOwnerEntity.addOwner(userEntity);
                    }
                }
                for (GroupOwner groupOwner : delegation.getGroupOwners()) {
                    UserEntity userEntity = new UserEntity();
                    userEntity.setKey(groupOwner.getOwnerName());
                    userEntity.setDisplayName(groupOwner.getOwnerName());
                    userEntity.setIsGroup(true);
                    // Each group owner costs one member fetch, just to report how many users it
                    // has.
                    userEntity.setCount(getOwnerGroupCount(groupOwner.getOwnerName()));
                    groupOwnerEntity.addOwner(userEntity);
                }
                //check if the group exist or not
                groupOwnerEntity.setGroupExist(delegationService.doesGroupExist(delegation.getGroupName()));
                groups.put(delegation.getGroupName(), groupOwnerEntity);
            }
            List<GroupOwnerEntity> delegatedGroupEntities = groups.values().stream().collect(Collectors.toList());
            paginatedGroups.put("delegatedGroups", delegatedGroupEntities);
            paginatedGroups.put("applicationType", productService.getApplicationType());
            return Response.ok(paginatedGroups).build();
        } else {
            return Response.status(403).build();
        }
    }

    /**
     * Returns false only when a license is present and valid. Otherwise it logs why and returns
     * true, which makes every endpoint answer 204.
     */
    private boolean isInValid() {
        if (pluginLicenseManager.getLicense().isDefined()) {
            if (pluginLicenseManager.getLicense().get().isValid()) {
                return false;
            } else {
                // This reads the error from the license only on the invalid path, and the error
                // text goes to the log.
                logger.error("Delegated groups license is invalid: " + pluginLicenseManager.getLicense().get().getError().get().toString());
            }
        } else {
            logger.error("Delegated groups license is not licensed");
        }

        return true;
    }

    private Integer getOwnerGroupCount(final String groupKey) {
        // Fetches the full member list and returns only its size.
        return productService.getUsersInGroup(groupKey).size();
    }

    private boolean isBrowserBasedClient(HttpServletRequest request) {
        // StringUtils.containsIgnoreCase returns false for a null header, so a request without a
        // User-Agent is treated as a non-browser client and gets JSON summaries.
        return StringUtils.containsIgnoreCase(request.getHeader("User-Agent"), "mozilla");
    }

    /**
     * Builds the summary sent to non-browser callers. Example: owner groups g1 and g2 and user ann
     * on group dg give {"group":"dg","groupOwners":"g1,g2","userOwners":"ann"}.
     */
    private String getDelegatedGroupAsStr(String groupName) {
        StringBuilder userOwners = new StringBuilder();
        StringBuilder groupOwners = new StringBuilder();

        for (DelegationGroup delegation : delegationService.getDelegatedGroup(groupName)) {
            for (GroupOwner groupOwner : delegation.getGroupOwners()) {
                groupOwners.append(groupOwner.getOwnerName() + ",");
            }

            for (UserOwner userOwner : delegation.getUserOwners()) {
                final UserProfile userProfile = userManager.getUserProfile(new UserKey(userOwner.getOwnerKey()));
                if (userProfile != null) {
                    // Users are listed by username when their profile resolves, otherwise by the
                    // raw stored key, so no owner is left out.
                    userOwners.append(userProfile.getUsername() + ",");
                } else {
                    userOwners.append(userOwner.getOwnerKey() + ",");
                }
            }
        }

        JSONObject delegatedGroupJson = new JSONObject();
        try {
            delegatedGroupJson.put("group", groupName);
            // removeEnd strips the one trailing comma left by the loops, and an empty builder
            // stays empty.
            delegatedGroupJson.put("groupOwners", StringUtils.removeEnd(groupOwners.toString(), ","));
            delegatedGroupJson.put("userOwners", StringUtils.removeEnd(userOwners.toString(), ","));
        } catch (JSONException e) {
            // On a JSONException the error is logged and whatever fields were already set are
            // returned.
            logger.error("Error when constructing the JSON Object:" + e.getMessage());
        }
        logger.debug(delegatedGroupJson.toString());
        return delegatedGroupJson.toString();
    }

    /**
     * Returns each resolvable owner's key as taken from the profile. The remove endpoints check
     * this list to decide whether the caller named a real owner.
     */
    private List<String> getUserOwners(String groupName) {
        List<String> userOwnersList = new ArrayList<>();

        for (DelegationGroup delegation : delegationService.getDelegatedGroup(groupName)) {
            for (UserOwner userOwner : delegation.getUserOwners()) {
                final UserProfile userProfile = userManager.getUserProfile(new UserKey(userOwner.getOwnerKey()));
                if (userProfile != null) {
                    userOwnersList.add(userProfile.getUserKey().getStringValue());
                }
            }
        }

        return userOwnersList;
    }

    private List<String> getGroupOwners(String groupName) {
        List<String> groupOwnersList = new ArrayList<>();

        // Names are returned as stored, so the ownership check in the remove endpoints is an
        // exact, case-sensitive match.
        for (DelegationGroup delegation : delegationService.getDelegatedGroup(groupName)) {
            for (GroupOwner groupOwner : delegation.getGroupOwners()) {
                groupOwnersList.add(groupOwner.getOwnerName());
            }
        }
        return groupOwnersList;
    }
}
