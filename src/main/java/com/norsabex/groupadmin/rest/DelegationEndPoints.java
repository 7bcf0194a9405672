/*
 * Exposes REST endpoints under /delegation through which a signed-in user lists, searches, fills
 * and empties the groups delegated to them, and through which admins read every delegation with
 * its owners. Most handlers first return 403 when there is no remote user key, then return 204
 * when isInValid reports a missing or invalid plugin licence. The three group listings share one
 * flow: take the user's delegated group names, filter them by substring, work out a pager window,
 * cut out the requested page, and describe each group in a MyGroupEntity. Membership changes go
 * through ProductService and then evict the group's entry from the shared user cache, so that
 * later listings read the group again.
 */
package com.norsabex.groupadmin.rest;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.norsabex.groupadmin.Constants;
import com.norsabex.groupadmin.ao.DelegationGroup;
import com.norsabex.groupadmin.ao.DelegationService;
import com.norsabex.groupadmin.ao.GroupOwner;
import com.norsabex.groupadmin.ao.UserOwner;
import com.norsabex.groupadmin.product.DelegatedUser;
import com.norsabex.groupadmin.product.DelegatedUserDTO;
import com.norsabex.groupadmin.product.ProductService;
import com.norsabex.groupadmin.services.DelegatedGroupCommonService;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/delegation")
public class DelegationEndPoints {
	/**
	 * Holds delegation records per user and group, including favourites and each user's preferred
	 * view.
	 */
	private final DelegationService delegationService;
	/**
	 * Reads and changes group membership in the host application and reports its application type.
	 */
	private final ProductService productService;
	private final UserManager userManager;
	private final PluginLicenseManager pluginLicenseManager;
	/**
	 * Provides the pager builder, in-group user search and paging, and the per-group user cache
	 * that writes must evict.
	 */
	private final DelegatedGroupCommonService delegatedGroupCommonService;

	/**
	 * Read by getWhiteListedUsers to fetch the global whitelist settings on every user search.
	 */
	private final PluginSettingsFactory pluginSettingsFactory;

	public DelegationEndPoints(DelegationService delegationService,
			UserManager userManager, ProductService productService,
			PluginLicenseManager pluginLicenseManager,
			DelegatedGroupCommonService delegatedGroupCommonService,
			PluginSettingsFactory pluginSettingsFactory) {
		this.delegationService = delegationService;
		this.userManager = userManager;
		this.productService = productService;
		this.pluginLicenseManager = pluginLicenseManager;
		this.delegatedGroupCommonService = delegatedGroupCommonService;
		this.pluginSettingsFactory = pluginSettingsFactory;
	}

	@Path("/my-groups")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response listMyGroups(@QueryParam("filterText") String filterText,
			@QueryParam("paginate") boolean paginate,
			@QueryParam("startPage") Integer startPage,
			@QueryParam("page") Integer page,
			@QueryParam("endPage") Integer endPage,
			@QueryParam("pageSize") Integer pageSize) {
		// remote_user is not present
		if (userManager.getRemoteUserKey() == null) {
			return Response.status(403).build();
		}

		if (isInValid()) {
			return Response.status(204).build();
		}

		// Keyed by group name; the LinkedHashMap keeps the page's order in the JSON output.
		Map<String, Object> groupNamesWithUserCount = new LinkedHashMap<String, Object>();
		String loggedInUserKey = userManager.getRemoteUserKey().getStringValue();
		List<String> groupNames = delegationService
				.getGroupDelegation(loggedInUserKey);

		List<String> filteredGroupNames = new ArrayList<String>();
		// The value "undefined" is treated the same as an absent filter, so the full delegated
		// list is used.
		filterText = (filterText != null && !(filterText
				.equals("undefined")) ? filterText
				: "");
		if (StringUtils.isNotEmpty(filterText)) {
			for (String grp : groupNames) {
				// Matching is a case-sensitive substring test, so a filter of "dev" keeps "devops"
				// but not "Dev".
				if (grp.contains(filterText)) {
					filteredGroupNames.add(grp);
				}
			}
		} else {
			// With no filter the service's list itself is used, and the subList below is a view of
			// that list.
			filteredGroupNames = groupNames;
		}

		Map<String, Object> paginatedGroups = new WeakHashMap<String, Object>();
		int totalGroups = filteredGroupNames.size();
		// Pagination unboxes startPage, page and endPage, so all three must be sent when paginate
		// is true.
		if (paginate) {
			// Rounds up, so any partial last page counts as a page.
			int totalPage = (int) Math.ceil(totalGroups / (double) Constants.USER_PAGE_SIZE);
			// Example: with 3 pages and a requested window of 1 to 5 showing page 4, page becomes
			// 3, endPage becomes 3 and startPage is 3 - 4 = -1, raised to 1.
			if (totalPage < endPage) {
				if (page > totalPage)
					page = totalPage;
				endPage = totalPage;
				startPage = endPage - 4;
				if (startPage < 1)
					startPage = 1;
				// When only one page exists, start and end are both 1 and endPage is set to -1
				// before it is passed to positionThePager.
				if (Objects.equals(endPage, startPage))
					endPage = -1;
			} else if (endPage < (startPage + 4)) {
				int reqEndPage = startPage + 4;
				endPage = (reqEndPage <= totalPage) ? reqEndPage : totalPage;
			}
			// Placed after the window logic because an empty list gives totalPage 0, which would
			// have clamped page to 0; resetting page to 1 makes the subList below 0 to 0.
			if (filteredGroupNames.isEmpty()) {
				endPage = -1;
				page = 1;
			}
			// Takes a full page when enough items remain and otherwise runs to the end. Example:
			// 23 items, page 3 and a page size of 10 give subList(20, 23).
			if (totalGroups >= (page - 1) * Constants.USER_PAGE_SIZE + Constants.USER_PAGE_SIZE) {
				filteredGroupNames = filteredGroupNames.subList(
						(page - 1) * Constants.USER_PAGE_SIZE, (page - 1) * Constants.USER_PAGE_SIZE + Constants.USER_PAGE_SIZE);
			} else {
				filteredGroupNames = filteredGroupNames.subList(
						(page - 1) * Constants.USER_PAGE_SIZE, totalGroups);
			}
			paginatedGroups.put("delegatedGroups", filteredGroupNames);
			paginatedGroups.put("pageEntity", delegatedGroupCommonService
					.positionThePager(startPage, page, endPage, totalGroups, Constants.USER_PAGE_SIZE));
		} else
			paginatedGroups.put("delegatedGroups", filteredGroupNames);

		// Lower-cased once and copied into every entity and into the response.
		String appName = productService.getApplicationType().toLowerCase();
		// Entities are built only for the names on the current page, and each one costs a
		// favourites lookup and a user count.
		for (String groupName : filteredGroupNames) {
			List<String> favUsersList = delegationService
					.getFavoriteGroupUsers(groupName);
			boolean isFavorite = false;
			if (favUsersList.contains(loggedInUserKey))
				isFavorite = true;

			MyGroupEntity myGroupEntity = new MyGroupEntity();
			myGroupEntity.setGroupName(groupName);
			myGroupEntity
					.setUserCount(productService.getUsersCountInGroup(groupName));
			myGroupEntity.setIsFavorite(isFavorite);
			myGroupEntity.setAppName(appName);

			groupNamesWithUserCount.put(groupName, myGroupEntity);
		}
		paginatedGroups.put("groupsInfo", groupNamesWithUserCount);
		paginatedGroups.put("appName", appName);
		// Reports the count after filtering and before paging, so the client can size its pager.
		paginatedGroups.put("total", totalGroups);
		paginatedGroups.put("viewPreference", Constants.MYGROUPS_DEFAULT_VIEW);
		return Response.ok(paginatedGroups).build();
	}

	/**
	 * Reads the saved view for the remote user; callers must first make sure a remote user key
	 * exists.
	 */
	private String getDefaultViewPreference() {
		return delegationService.getPreferredViewForUser(userManager
				.getRemoteUserKey().getStringValue());
	}

	@Path("/my-preferred-view")
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	public Response getUserPreferenceView() {
		// remote_user is not present
		if (userManager.getRemoteUserKey() == null) {
			return Response.status(403).build();
		}
		if (isInValid()) {
			return Response.status(204).build();
		}
		// Sent as plain text, matching this endpoint's @Produces type.
		return Response.ok(getDefaultViewPreference()).build();
	}

	@Path("/my-favorite-groups")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response listMyFavoriteGroups(
			@QueryParam("filterText") String filterText,
			@QueryParam("paginate") boolean paginate,
			@QueryParam("startPage") Integer startPage,
			@QueryParam("page") Integer page,
			@QueryParam("endPage") Integer endPage,
			@QueryParam("pageSize") Integer pageSize) {
		// remote_user is not present
		if (userManager.getRemoteUserKey() == null) {
			return Response.status(403).build();
		}

		if (isInValid()) {
			return Response.status(204).build();
		}

		// Holds only the groups the caller has marked as favourite, in delegated-list order, and
		// also supplies the list that gets paged.
		Map<String, Object> favGroupNamesWithUserCount = new LinkedHashMap<String, Object>();
		List<String> groupNames = delegationService
				.getGroupDelegation(userManager.getRemoteUserKey()
						.getStringValue());
		String loggedInUserKey = userManager.getRemoteUserKey().getStringValue();
		List<String> filteredGroupNames = new ArrayList<String>();
		filterText = filterText == null || filterText.equals("undefined") ? ""
				: filterText;
		if (StringUtils.isNotEmpty(filterText)) {
			for (String grp : groupNames) {
				if (grp.contains(filterText)) {
					filteredGroupNames.add(grp);
				}
			}
		} else {
			filteredGroupNames = groupNames;
		}

		String appName = productService.getApplicationType().toLowerCase();
		// Favourites are collected before paging, so the total and the page count reflect
		// favourites only and not all delegated groups.
		for (String groupName : filteredGroupNames) {
			List<String> favUsersList = delegationService
					.getFavoriteGroupUsers(groupName);
			boolean isFavorite = false;
			if (favUsersList.contains(loggedInUserKey)) {
				isFavorite = true;// only favorites are collected in this
				// context
				MyGroupEntity myGroupEntity = new MyGroupEntity();
				myGroupEntity.setGroupName(groupName);
				myGroupEntity
						.setUserCount(productService.getUsersCountInGroup(groupName));
				myGroupEntity.setIsFavorite(isFavorite);
				myGroupEntity.setAppName(appName);
				favGroupNamesWithUserCount.put(groupName, myGroupEntity);
			}
		}

		Map<String, Object> paginatedGroups = new WeakHashMap<String, Object>();
		int totalGroups = favGroupNamesWithUserCount.size();
		// Rebuilds the name list from the map keys, so the page slices run over favourites in
		// their insertion order.
		filteredGroupNames = new ArrayList<String>(favGroupNamesWithUserCount.keySet());

		if (paginate) {
			int totalPage = (int) Math.ceil(totalGroups / (double) Constants.USER_PAGE_SIZE);
			if (totalPage < endPage) {
				if (page > totalPage)
					page = totalPage;
				endPage = totalPage;
				startPage = endPage - 4;
				if (startPage < 1)
					startPage = 1;
				if (Objects.equals(endPage, startPage))
					endPage = -1;
			} else if (endPage < (startPage + 4)) {
				int reqEndPage = startPage + 4;
				endPage = (reqEndPage <= totalPage) ? reqEndPage : totalPage;
			}
			if (favGroupNamesWithUserCount.isEmpty()) {
				endPage = -1;
				page = 1;
			}
			if (totalGroups >= (page - 1) * Constants.USER_PAGE_SIZE + Constants.USER_PAGE_SIZE) {
				filteredGroupNames = filteredGroupNames.subList(
						(page - 1) * Constants.USER_PAGE_SIZE, (page - 1) * Constants.USER_PAGE_SIZE + Constants.USER_PAGE_SIZE);
			} else {
				filteredGroupNames = filteredGroupNames.subList(
						(page - 1) * Constants.USER_PAGE_SIZE, totalGroups);
			}

			paginatedGroups.put("delegatedGroups", filteredGroupNames);
			paginatedGroups.put("pageEntity", delegatedGroupCommonService
					.positionThePager(startPage, page, endPage, totalGroups, Constants.USER_PAGE_SIZE));
		} else
			paginatedGroups.put("delegatedGroups", filteredGroupNames);

		// Unlike delegatedGroups, groupsInfo here holds every matching favourite and not just the
		// current page.
		paginatedGroups.put("groupsInfo", favGroupNamesWithUserCount);
		paginatedGroups.put("appName", appName);
		paginatedGroups.put("total", totalGroups);
		paginatedGroups.put("viewPreference", Constants.MYGROUPS_MY_FAVORITES_VIEW);

		return Response.ok(paginatedGroups).build();
	}

	@Path("/my-recent-groups")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response listMyRecentGroups(
			@QueryParam("filterText") String filterText,
			@QueryParam("paginate") boolean paginate,
			@QueryParam("startPage") Integer startPage,
			@QueryParam("page") Integer page,
			@QueryParam("endPage") Integer endPage,
			@QueryParam("pageSize") Integer pageSize) {
		// remote_user is not present
		if (userManager.getRemoteUserKey() == null) {
			return Response.status(403).build();
		}

		if (isInValid()) {
			return Response.status(204).build();
		}

		Map<String, Object> groupNamesWithUserCount = new LinkedHashMap<String, Object>();
		List<String> groupNames = delegationService
				.getGroupDelegation(userManager.getRemoteUserKey()
						.getStringValue());

		List<String> filteredGroupNames = new ArrayList<String>();
		filterText = filterText == null || filterText.equals("undefined") ? ""
				: filterText;
		if (StringUtils.isNotEmpty(filterText)) {
			for (String grp : groupNames) {
				if (grp.contains(filterText)) {
					filteredGroupNames.add(grp);
				}
			}
		} else {
			filteredGroupNames = groupNames;
		}

		// Loads the delegation records for the filtered names so they can be ordered by id, newest
		// first.
		List<DelegationGroup> delGroupObjs = delegationService
				.getDelegationGroupObjs(filteredGroupNames);
		Collections.sort(delGroupObjs, new SortDelGroupsbyID());
		// Replaces the name list so the page slices below follow descending id order rather than
		// the service's order.
		filteredGroupNames = new ArrayList<String>();
		for (DelegationGroup delGroup : delGroupObjs)
			filteredGroupNames.add(delGroup.getGroupName());

		Map<String, Object> paginatedGroups = new WeakHashMap<String, Object>();
		int totalGroups = filteredGroupNames.size();
		// Pagination
		if (paginate) {
			int totalPage = (int) Math.ceil(totalGroups / (double) Constants.USER_PAGE_SIZE);
			if (totalPage < endPage) {
				if (page > totalPage)
					page = totalPage;
				endPage = totalPage;
				startPage = endPage - 4;
				if (startPage < 1)
					startPage = 1;
				if (Objects.equals(endPage, startPage))
					endPage = -1;
			} else if (endPage < (startPage + 4)) {
				int reqEndPage = startPage + 4;
				endPage = (reqEndPage <= totalPage) ? reqEndPage : totalPage;
			}
			if (filteredGroupNames.isEmpty()) {
				endPage = -1;
				page = 1;
			}

			if (totalGroups >= (page - 1) * Constants.USER_PAGE_SIZE + Constants.USER_PAGE_SIZE) {
				filteredGroupNames = filteredGroupNames.subList(
						(page - 1) * Constants.USER_PAGE_SIZE, (page - 1) * Constants.USER_PAGE_SIZE + Constants.USER_PAGE_SIZE);
			} else {
				filteredGroupNames = filteredGroupNames.subList(
						(page - 1) * Constants.USER_PAGE_SIZE, totalGroups);
			}

			paginatedGroups.put("delegatedGroups", filteredGroupNames);
			paginatedGroups.put("pageEntity", delegatedGroupCommonService
					.positionThePager(startPage, page, endPage, totalGroups, Constants.USER_PAGE_SIZE));
		} else
			paginatedGroups.put("delegatedGroups", filteredGroupNames);

		// Fetches the records again for the current page only and sorts them again, so the
		// entities follow descending id order.
		delGroupObjs = delegationService
				.getDelegationGroupObjs(filteredGroupNames);
		Collections.sort(delGroupObjs, new SortDelGroupsbyID());

		// the first groups in descending id order are flagged as new
		String loggedInUserKey = userManager.getRemoteUserKey().getStringValue();
		// Starts at the page's offset so the counter holds each group's overall position. Example:
		// on page 2 the counter starts at one full page, so no group there can be flagged as new.
		int counter = paginate ? (page - 1) * Constants.USER_PAGE_SIZE : 0;

		String appName = productService.getApplicationType().toLowerCase();
		for (DelegationGroup delGroup : delGroupObjs) {
			counter++;
			String groupName = delGroup.getGroupName();
			List<String> favUsersList = delegationService
					.getFavoriteGroupUsers(groupName);
			boolean isFavorite = false;
			if (favUsersList.contains(loggedInUserKey))
				isFavorite = true;

			MyGroupEntity myGroupEntity = new MyGroupEntity();
			myGroupEntity.setGroupName(groupName);
			myGroupEntity
					.setUserCount(productService.getUsersCountInGroup(groupName));
			myGroupEntity.setIsFavorite(isFavorite);
			myGroupEntity.setAppName(appName);
			// The counter is incremented before this test, so only positions 1 and 2 overall, the
			// two highest ids, are flagged.
			if (counter < 3)
				myGroupEntity.setIsNew(true);

			groupNamesWithUserCount.put(groupName, myGroupEntity);
		}
		paginatedGroups.put("groupsInfo", groupNamesWithUserCount);
		paginatedGroups.put("appName", appName);
		paginatedGroups.put("total", totalGroups);
		paginatedGroups.put("viewPreference", Constants.MYGROUPS_RECENTLY_ADDED_VIEW);

		return Response.ok(paginatedGroups).build();
	}

	// comparator to sort delegation groups by id
	class SortDelGroupsbyID implements Comparator<DelegationGroup> {
		@Override
		public int compare(DelegationGroup group1, DelegationGroup group2) {
			// Returns a negative number when group1 has the larger id, so that group sorts first.
			// Example: ids 7 and 3 give 3 - 7 = -4, placing 7 ahead of 3.
			return group2.getID() - group1.getID();// descending
		}
	}

	@Path("/my-group")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response listContentsOfMyGroup(@QueryParam("group") String group,
			@QueryParam("paginate") boolean paginate,
			@QueryParam("startPage") Integer startPage,
			@QueryParam("page") Integer page,
			@QueryParam("endPage") Integer endPage,
			@QueryParam("searchTerm") String searchTerm) throws Exception {
		if (userManager.getRemoteUserKey() == null) {
			return Response.status(403).build();
		}

		// The group name arrives URL-encoded and is decoded as UTF-8 before any lookup or
		// delegation check uses it.
		group = URLDecoder.decode(group, "UTF-8");

		if (isInValid()) {
			return Response.status(204).build();
		}
		// Only users who hold a delegation for this group may list it; the null third argument is
		// passed on unchanged to the service.
		if (!delegationService.hasGroupDelegation(group, userManager
				.getRemoteUserKey().getStringValue(), null)) {
			return Response.status(403).build();
		}

		List<DelegatedUser> delegatedUsers = Lists.newArrayList();
		int totalUsers;
		// With a search term, the matching users are loaded in full and the total is their count.
		// Without one, only the count is read here and the page is fetched later.
		if (!StringUtils.isBlank(searchTerm)) {
			delegatedUsers = delegatedGroupCommonService.filterUsersInGroup(
					group, searchTerm);
			totalUsers = delegatedUsers.size();
		} else {
			totalUsers = productService.getUsersCountInGroup(group);
		}

		Map<String, Object> paginatedUsers = new WeakHashMap<String, Object>();
		if (paginate) {
			int totalPage = (int) Math.ceil(totalUsers / (double) Constants.USER_PAGE_SIZE);
			if (totalPage < endPage) {
				if (page > totalPage)
					page = totalPage;
				endPage = totalPage;
				startPage = endPage - 4;
				if (startPage < 1)
					startPage = 1;
				if (Objects.equals(endPage, startPage))
					endPage = -1;
			} else if (endPage < (startPage + 4)) {
				int reqEndPage = startPage + 4;
				endPage = (reqEndPage <= totalPage) ? reqEndPage : totalPage;
			}
			// Resets the page the same way the group listings do, so the in-memory slice below
			// becomes 0 to 0 when nothing matches.
			if (totalUsers == 0) {
				endPage = -1;
				page = 1;
			}
			// Search results are sliced in memory, while the unsearched case asks the service for
			// just the requested page.
			if (!StringUtils.isBlank(searchTerm)) {
				List<DelegatedUser> filtered;
				if (totalUsers >= (page - 1) * Constants.USER_PAGE_SIZE + Constants.USER_PAGE_SIZE) {
					filtered = delegatedUsers.subList((page - 1) * Constants.USER_PAGE_SIZE,
							(page - 1) * Constants.USER_PAGE_SIZE + Constants.USER_PAGE_SIZE);
				} else {
					filtered = delegatedUsers.subList((page - 1) * Constants.USER_PAGE_SIZE,
							totalUsers);
				}
				paginatedUsers.put("delegatedUsers", filtered);
			} else {
				delegatedUsers = delegatedGroupCommonService
						.getUsersInGroup(group, page);
				paginatedUsers.put("delegatedUsers", delegatedUsers);
			}
			paginatedUsers
					.put("pageEntity", delegatedGroupCommonService
							.positionThePager(startPage, page, endPage,
									totalUsers, Constants.USER_PAGE_SIZE));
		} else
			paginatedUsers.put("delegatedUsers", delegatedUsers);

		return Response.ok(paginatedUsers).build();
	}

	@Path("/my-group")
	@DELETE
	@Produces(MediaType.APPLICATION_JSON)
	public Response removeGroup(Map<String, String> data) {
		// Both values come from the request body; "user" is the key of the member to remove.
		String group = data.get("group");
		String userKey = data.get("user");

		if (userManager.getRemoteUserKey() == null) {
			return Response.status(403).build();
		}

		if (isInValid()) {
			return Response.status(204).build();
		}
		// A request to remove oneself returns 200 without changing anything.
		if (userManager.getRemoteUserKey().getStringValue().equals(userKey)) {
			return Response.ok().build();
		}

		try {
			// The remote user is passed along with the target key, so the product layer acts with
			// the caller's identity.
			productService.removeUserFromGroup(group, userManager
					.getRemoteUserKey().getStringValue(), userKey);
			// Evicts only after a successful removal, so the next listing of this group reads
			// fresh membership.
			delegatedGroupCommonService.getUserCache().remove(group);
		} catch (Exception e) {
			logger.error("Error when removing user from group: [" + group
					+ "] Error:" + e.getMessage());
			// The exception message goes back to the client as plain text with status 400.
			return Response.status(Response.Status.BAD_REQUEST)
					.type(MediaType.TEXT_PLAIN).entity(e.getMessage()).build();
		}

		return Response.ok().build();
	}

	@Path("/user/bulk-remove")
	@DELETE
	@Produces(MediaType.APPLICATION_JSON)
	public Response bulkRemoveGroup(Map<String, String> data) {
		Gson converter = new Gson();
		String group = data.get("group");
		// The "users" field holds a JSON array inside a string and is parsed by Gson into a list
		// of user keys.
		List<String> userKeyList = converter
				.fromJson(data.get("users"), List.class);

		if (userManager.getRemoteUserKey() == null) {
			return Response.status(403).build();
		}

		if (isInValid()) {
			return Response.status(204).build();
		}

		// Users are removed one at a time and the loop stops at the first failure; users already
		// removed stay removed, and the cache was already evicted for them.
		for (String userKey : userKeyList) {
			try {
				productService.removeUserFromGroup(group, userManager
						.getRemoteUserKey().getStringValue(), userKey);
				delegatedGroupCommonService.getUserCache().remove(group);
			} catch (Exception e) {
				return Response.status(Response.Status.BAD_REQUEST)
						.type(MediaType.TEXT_PLAIN).entity(e.getMessage())
						.build();
			}
		}
		return Response.ok().build();
	}

	@Path("/setOrUnsetFavoriteGroup")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response setOrUnsetFavoriteGroup(Map<String, String> data) {
		// Resolves the caller's key once, and a missing remote user yields 403.
		String userKey = userManager.getRemoteUserKey() != null ? userManager
				.getRemoteUserKey().getStringValue() : null;
		if (userKey == null) {
			return Response.status(403).build();
		}

		String group = data.get("group");
		String setOrUnset = data.get("setOrUnset");
		// Matches "set" and "unset" in any letter case; any other value, or none, changes nothing
		// and still returns 200.
		if (StringUtils.isNotEmpty(setOrUnset)
				&& setOrUnset.equalsIgnoreCase("set")) {
			delegationService.addFavoriteUserGroup(group, userKey);
		} else if (StringUtils.isNotEmpty(setOrUnset)
				&& setOrUnset.equalsIgnoreCase("unset")) {
			delegationService.removeFavoriteUserGroup(group, userKey);
		}

		return Response.ok().build();
	}

	@Path("/my-group")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response addGroup(Map<String, String> data) {
		Gson converter = new Gson();
		String group = data.get("group");

		if (userManager.getRemoteUserKey() == null) {
			return Response.status(403).build();
		}

		if (isInValid()) {
			return Response.status(204).build();
		}

		// Parsed only after the auth and licence checks pass; the "user" field must be a JSON
		// array string.
		List<String> userKeyList = converter
				.fromJson(data.get("user"), List.class);

		for (String userKey : userKeyList) {
			try {
				// Each entry is mapped through its user profile to its canonical user key before
				// the add; as with bulk removal, the first failure ends the loop and earlier adds
				// stay in place.
				productService.addUserToGroup(group, userManager
						.getRemoteUserKey().getStringValue(), userManager
						.getUserProfile(userKey).getUserKey().getStringValue());
				delegatedGroupCommonService.getUserCache().remove(group);
			} catch (Exception e) {
				return Response.status(Response.Status.BAD_REQUEST)
						.type(MediaType.TEXT_PLAIN).entity(e.getMessage())
						.build();
			}
		}
		return Response.ok().build();
	}

	@Path("/find-user")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response findUser(@QueryParam("user") String user,
			@QueryParam("group") String group) {
		if (userManager.getRemoteUserKey() == null) {
			return Response.status(403).build();
		}

		if (isInValid()) {
			return Response.status(204).build();
		}

		// Searches users by the given text, then applies the domain whitelist and removes users
		// already in the group before responding.
		return Response.ok(
				filterUsers(group,
						productService.finderUsers(user, null))).build();
	}

	@Path("/setAsPreferredView")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response setAsPreferredForUser(Map<String, String> data) {
		String userKey = userManager.getRemoteUserKey() != null ? userManager
				.getRemoteUserKey().getStringValue() : null;
		if (userKey == null) {
			return Response.status(403).build();
		}

		String setView = data.get("setView");
		if (StringUtils.isNotEmpty(setView)) {
			delegationService.setAsPreferredViewForUser(setView, userKey);
		}

		return Response.ok().build();
	}

	/**
	 * Returns the search hits that are not yet members of the group. Members are matched by user
	 * name, not key. isUserExists is set only when at least one hit was a member and no hits
	 * remain, so the client can tell "already in the group" apart from "no match".
	 */
	private DelegatedUserDTO filterUsers(String group,
			List<DelegatedUser> finderUsers) {
		boolean foundGroupMember = false;
		DelegatedUserDTO delegatedUserDTO = new DelegatedUserDTO();
		List<String> usernamesInDelegatedGroup = new ArrayList<String>();
		for (DelegatedUser userinDelegatedGroup : productService
				.getUsersInGroup(group)) {
			usernamesInDelegatedGroup.add(userinDelegatedGroup.getName());
		}
		// The whitelist filter runs before the membership check, so a member hidden by the
		// whitelist does not count toward isUserExists.
		finderUsers = getWhiteListedUsers(finderUsers);
		Iterator<DelegatedUser> finderUsersIter = finderUsers.iterator();
		while (finderUsersIter.hasNext()) {
			DelegatedUser delegatedUser = finderUsersIter.next();
			if (usernamesInDelegatedGroup.contains(delegatedUser.getName())) {
				foundGroupMember = true;
				// Removes the hit through the iterator, which changes the list passed in, and that
				// same list becomes the DTO's user list.
				finderUsersIter.remove();
			}
		}
		delegatedUserDTO.setDelegatedUsers(finderUsers);
		if (foundGroupMember && finderUsers.isEmpty()) {
			delegatedUserDTO.setIsUserExists(true);
		}
		return delegatedUserDTO;
	}

	private List<DelegatedUser> getWhiteListedUsers(
			List<DelegatedUser> finderUsers) {
		// Two global settings drive the filter: a comma-separated domain list and a mode that must
		// be "include" or "exclude", ignoring case. If either one is blank, the list is returned
		// unfiltered.
		String whiteListedDomains = (String) pluginSettingsFactory
				.createGlobalSettings().get("norsabex.delegated.group.global.configuration.whiteListedDomains");
		String includeOrExclude = (String) pluginSettingsFactory
				.createGlobalSettings().get("norsabex.delegated.group.global.configuration.whitelist.whitelistRadio");
		// In include mode, users whose e-mail domain is not listed are
		// removed; in exclude mode, users whose e-mail domain is listed are
		// removed
		if (StringUtils.isNotBlank(whiteListedDomains)
				&& StringUtils.isNotBlank(includeOrExclude)) {
			// All whitespace is removed before splitting, so "a.com, b.com" yields the entries
			// "a.com" and "b.com".
			whiteListedDomains = whiteListedDomains.replaceAll("\\s", "");
			String[] domainArr = whiteListedDomains.split(",");
			Iterator<DelegatedUser> finderUsersIterator = finderUsers
					.iterator();
			while (finderUsersIterator.hasNext()) {
				DelegatedUser delegatedUser = finderUsersIterator.next();
				String email = delegatedUser.getEmail();
				String emailDomain = "";
				if (StringUtils.isNotBlank(email) && email.contains("@")) {
					emailDomain = email.substring(email.indexOf("@") + 1);
				}
				// A user with no e-mail, or one without "@", has the domain "", so include mode
				// removes that user unless "" is among the entries.
				if ((includeOrExclude.equalsIgnoreCase("exclude") && Arrays
						.asList(domainArr).contains(emailDomain))
						|| (includeOrExclude.equalsIgnoreCase("include") && !Arrays
								.asList(domainArr).contains(emailDomain))) {
					finderUsersIterator.remove();
				}
			}
		}
		return finderUsers;
	}

	/**
	 * Returns false only when a licence is present and valid. A missing or invalid licence is
	 * logged and returns true, and callers then answer 204.
	 */
	private boolean isInValid() {
		if (pluginLicenseManager.getLicense().isDefined()) {
			if (pluginLicenseManager.getLicense().get().isValid()) {
				return false;
			}
			logger.error("Delegated groups license is invalid: "
					+ pluginLicenseManager.getLicense().get().getError().get()
							.toString());
			return true;
		}

		logger.error("Delegated groups license is not licensed");
		return true;
	}

	/*
	 * Lists all delegated groups with their owners; admins only.
	 */
	@Path("/getAll")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response listAllDelegatedGroups() throws Exception {
		// Allows the request only when the remote user is an admin; the key is read through
		// getRemoteUser, so both remote-user lookups must succeed.
		if (userManager.getRemoteUserKey() != null
				&& userManager.isAdmin(userManager.getRemoteUser().getUserKey())) {

			if (isInValid()) {
				return Response.status(204).build();
			}
			List<String> allDelegatedGroups = delegationService
					.getAllDelegatedGroupNames();

			// add all info in JSON
			JSONArray delegatedGroupsJson = new JSONArray();

			for (String delegatedGroup : allDelegatedGroups) {
				// Each group's JSON string is parsed back into a JSONObject so the response is one
				// JSON array of objects.
				delegatedGroupsJson.put(new JSONObject(
						getDelegatedGroupAsStr(delegatedGroup)));
			}

			return Response
					.ok(delegatedGroupsJson.toString())
					.build();
		}

		return Response.status(403).build();
	}

	/*
	 * Gets group Info in the form a JSON String, accepting group name as input
	 * in the URI
	 */
	@Path("/getGroup/{group}")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getGroup(@PathParam("group") String groupName) {
		if (userManager.getRemoteUserKey() != null
				&& userManager.isAdmin(userManager.getRemoteUser().getUserKey())) {
			if (isInValid()) {
				return Response.status(204).build();
			}
			// Returns a single group's owners for any name given, as the string built by
			// getDelegatedGroupAsStr.
			return Response.ok(getDelegatedGroupAsStr(groupName)).build();
		}

		return Response.status(403).build();
	}

	/*
	 * Gets delegated group as String
	 */
	private String getDelegatedGroupAsStr(String groupName) {
		StringBuilder userOwners = new StringBuilder();
		StringBuilder groupOwners = new StringBuilder();
		// Collects owners from every delegation record returned for the name, so an owner who
		// appears on several records is listed more than once.
		for (DelegationGroup delegation : delegationService
				.getDelegatedGroup(groupName)) {
			for (GroupOwner groupOwner : delegation.getGroupOwners()) {
				groupOwners.append(groupOwner.getOwnerName() + ",");
			}

			for (UserOwner userOwner : delegation.getUserOwners()) {
				// Shows user owners by user name when a profile is found and falls back to the
				// stored key when it is not.
				UserProfile userProfile = userManager
						.getUserProfile(new UserKey(userOwner.getOwnerKey()));
				if (userProfile != null) {
					userOwners.append(userProfile.getUsername()
							+ ",");
				} else {
					userOwners.append(userOwner.getOwnerKey() + ",");
				}
			}
		}

		// Creating JSON Object
		JSONObject delegatedGroupJson = new JSONObject();
		try {
			delegatedGroupJson.put("group", groupName);
			// The owners are joined with commas, and removeEnd drops the trailing comma. A group
			// with no owners gives "".
			delegatedGroupJson.put("groupOwners", StringUtils.removeEnd(
					groupOwners.toString(), ","));
			delegatedGroupJson.put("userOwners", StringUtils.removeEnd(
					userOwners.toString(), ","));
		} catch (JSONException e) {
			// If a put fails, the error is logged and the object built so far is still returned.
			logger.error("Error when constructing the JSON Object:"
					+ e.getMessage());
		}
		logger.debug(delegatedGroupJson.toString());
		return delegatedGroupJson.toString();
	}

	/**
	 * Shared by all handlers for errors and for the debug output of each group's JSON.
	 */
	private final static Logger logger = LoggerFactory
			.getLogger(DelegationEndPoints.class);
}
