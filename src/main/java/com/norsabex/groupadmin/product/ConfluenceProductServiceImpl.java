/*
 * Implements the Confluence side of group delegation: finding groups, listing group members as
 * DelegatedUser records, adding and removing members, searching users, and gathering plugin and
 * host license data. DelegationService decides access. addUserToGroup, removeUserFromGroup and
 * getDelegatedGroup check it before they touch or read any membership. User data comes from
 * Confluence's UserAccessor and GroupManager or from Crowd, and passes through the two convert
 * overloads and isUserReadOnly, which looks at the user's Crowd directory. Mail is handed to the
 * task manager's "mail" queue instead of being sent directly.
 */
package com.norsabex.groupadmin.product;

import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.mail.template.ConfluenceMailQueueItem;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.core.task.Task;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.api.Query;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.Combine;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.atlassian.extras.api.confluence.ConfluenceLicense;
import com.atlassian.mail.queue.MailQueueItem;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.datacentercompatibility.HostLicenseInformation;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.search.page.Pager;
import com.google.common.collect.Lists;
import com.norsabex.groupadmin.Constants;
import com.norsabex.groupadmin.ao.DelegationGroup;
import com.norsabex.groupadmin.ao.DelegationService;
import com.norsabex.groupadmin.ao.GroupOwner;
import com.norsabex.groupadmin.ao.UserOwner;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The only state is the injected services, set once in the constructor, so no method keeps
 * per-call data in fields.
 */
@SuppressWarnings("deprecation")
public class ConfluenceProductServiceImpl implements ProductService {

    private final UserAccessor userAccessor;
    private final DelegationService delegationService;
    private final UserManager userManager;
    private final GroupManager groupManager;
    private final CrowdService crowdService;
    private final CrowdDirectoryService crowdDirectoryService;
    private final MailServerManager mailServerManager;
    private final MultiQueueTaskManager taskManager;

    Logger logger = LoggerFactory.getLogger(ConfluenceProductServiceImpl.class);

    /**
     * Takes every collaborator by constructor injection; none is null-checked, so a missing
     * service only fails when a method first uses it.
     */
    public ConfluenceProductServiceImpl(UserManager userManager, UserAccessor userAccessor, DelegationService delegationService,
                                        GroupManager groupManager, CrowdService crowdService, CrowdDirectoryService crowdDirectoryService,
                                        MailServerManager mailServerManager,MultiQueueTaskManager taskManager
    ) {
        this.userManager = userManager;
        this.userAccessor = userAccessor;
        this.delegationService = delegationService;
        this.groupManager = groupManager;
        this.crowdService = crowdService;
        this.crowdDirectoryService = crowdDirectoryService;
        this.mailServerManager = mailServerManager;
        this.taskManager = taskManager;
    }


    /**
     * Fetches at most 30 names starting with the prefix, from offset 0, then drops the excluded
     * name (case-insensitive) and any group that already has a delegation record. For example,
     * prefix "dev" with excluded "dev-admins" keeps "dev-team" only if
     * getDelegatedGroup("dev-team") is empty. Filtering happens after the limit, so fewer than 30
     * names can come back even when more groups match.
     */
    @Override
    public List<String> getGroupsStartingWith(String startString, String excluded) {
        List<String> groups = new ArrayList<String>();
        for (String groupName : userManager.findGroupNamesByPrefix(startString, 0, 30)) {
            // excluded must not be null, because equalsIgnoreCase is called on it for every group
            // name.
            if (!excluded.equalsIgnoreCase(groupName) && delegationService.getDelegatedGroup(groupName).length == 0) {
                groups.add(groupName);
            }
        }
        return groups;
    }

    /**
     * Scans every Confluence group and keeps names that contain the search text (case-sensitive)
     * and have no delegation for delegatedGroupName, checked with a null user. A null search gives
     * an empty list.
     */
    @Override
    public List<String> getGroupsContain(String search, String delegatedGroupName) {

        List<String> groups = Lists.newArrayList();
        List<Group> groupsList = userAccessor.getGroupsAsList();

        for (Group group : groupsList) {
            if (search != null && group.getName().contains(search)) {
                if (!delegationService.hasGroupDelegation(delegatedGroupName, null, group.getName())) {
                    groups.add(group.getName());
                }
            }
        }

        // Drops duplicate names through a HashSet, which also gives up the listing order, so
        // callers get the names in hash order.
        groups = new ArrayList<String>(new HashSet<String>(groups));

        return groups;
    }

    /**
     * Returns the group's non-deactivated members with avatar and read-only flag. An unknown group
     * gives an empty list, and an EntityException is printed and returns the members collected
     * before it.
     */
    @Override
    public List<DelegatedUser> getUsersInGroup(String groupName) {
        List<DelegatedUser> users = new ArrayList<DelegatedUser>();
        try {
            Group group = groupManager.getGroup(groupName);
            if (group == null) {
                return users;
            }

            for (String userKey : groupManager.getMemberNames(group)) {
                if (userKey == null) continue;
                if (!userAccessor.isDeactivated(userKey)) {
                    ConfluenceUser user = userAccessor.getUserByName(userKey);
                    ProfilePictureInfo userAvatar = userAccessor.getUserProfilePicture(user);
                    // canRemove is false only for the current remote user, compared
                    // case-insensitively against the member name, so the caller's own entry is
                    // marked not removable. The last two arguments mark the user as neither from a
                    // nested group nor a Jira user.
                    DelegatedUser delegatedUser = new DelegatedUser(userKey, user.getFullName(), user.getName(),
                                                                    user.getEmail(),
                                                                    !(userManager.getRemoteUser().getUsername()
                                                                                  .equalsIgnoreCase(userKey)),
                                                                    isUserReadOnly(userKey),
                                                                    userAvatar.getUriReference(), false, false
                    );
                    users.add(delegatedUser);
                }
            }
        } catch (EntityException e) {
            e.printStackTrace();
        }
        return users;
    }

    /**
     * Turns the group names delegated to the user into existing Confluence groups and skips names
     * whose group no longer exists. The returned name is the one the group manager reports, not
     * the stored one.
     */
    @Override
    public List<String> getDelegatedGroups(String user) {
        List<String> groupNames = new ArrayList<String>();
        try {
            for (String groupName : delegationService.getGroupDelegation(user)) {
                Group group = groupManager.getGroup(groupName);
                if (group != null) {
                    groupNames.add(group.getName());
                }
            }
        } catch (EntityException e) {
            e.printStackTrace();
        }

        return groupNames;
    }

    /**
     * Lists every member of the group, deactivated ones included, but only if the user holds a
     * delegation on it. Otherwise the result is empty, and an EntityException returns the members
     * collected so far.
     */
    @Override
    public List<DelegatedUser> getDelegatedGroup(String group, String user) {
        List<DelegatedUser> users = new ArrayList<DelegatedUser>();
        if (!delegationService.hasGroupDelegation(group, user, null)) {
            //Invalid delegated admin
            return users;
        }
        try {
            Pager<String> groupPager = userAccessor.getMemberNames(groupManager.getGroup(group));
            if (groupPager == null) {
                return users;
            }
            Iterator<String> userNames = groupPager.iterator();
            while (userNames.hasNext()) {
                // Uses the Confluence-user overload of convert, so each entry has canRemove true
                // and no avatar.
                users.add(convert(userAccessor.getUser(userNames.next())));
            }
        } catch (EntityException e) {
            return users;
        }
        return users;
    }

    /**
     * Returns without any change when who holds no delegation on the group; callers see the same
     * normal return as on success.
     */
    @Override
    public void addUserToGroup(String group, String who, String userToAdd) throws Exception {
        if (!delegationService.hasGroupDelegation(group, who, null)) {
            //Invalid delegated admin
            return;
        }

        // userToAdd is a user key, not a username: it is turned into the profile's username first,
        // because the Crowd lookup below goes by name.
        String username = userManager.getUserProfile(new UserKey(userToAdd)).getUsername();
        User user = crowdService.getUser(username);
        com.atlassian.crowd.embedded.api.Group groupObject = crowdService.getGroup(group);

        // Any failure from Crowd is logged and rethrown as a plain Exception that carries only the
        // original message.
        try {
            crowdService.addUserToGroup(user, groupObject);
        } catch (Exception e) {
            logger.error("Unable to add user to group " + e.getMessage());
            throw new Exception(e.getMessage());
        }

        return;
    }

    /**
     * Gated the same way as addUserToGroup: without a delegation for who on the group, it returns
     * and nothing changes.
     */
    @Override
    public void removeUserFromGroup(String group, String who, String userToRemove) throws Exception {
        if (!delegationService.hasGroupDelegation(group, who, null)) {
            //Invalid delegated admin
            return;
        }

        String username = userManager.getUserProfile(new UserKey(userToRemove)).getUsername();
        User user = crowdService.getUser(username);
        com.atlassian.crowd.embedded.api.Group groupObject = crowdService.getGroup(group);

        // Only OperationNotPermittedException is wrapped into a plain Exception; other exceptions
        // from Crowd propagate unchanged through the throws clause.
        try {
            crowdService.removeUserFromGroup(user, groupObject);
        } catch (OperationNotPermittedException opExc) {
            logger.error("Unable to add user to group " + opExc.getMessage());
            throw new Exception(opExc.getMessage());
        }

        return;
    }

    /**
     * Finds up to 30 Crowd users whose username, display name or email contains the search term;
     * matching any one of the three is enough. Of these it keeps the active users. Inactive users
     * are removed after the 30-result limit, so fewer than 30 may return.
     */
    @Override
    public List<DelegatedUser> finderUsers(String searchTerm, String groupName) {
        List<DelegatedUser> delegatedUsers = new ArrayList<DelegatedUser>();
        List<SearchRestriction> searchTerms = new ArrayList<SearchRestriction>();
        searchTerms.add(new TermRestriction(UserTermKeys.USERNAME, MatchMode.CONTAINS, searchTerm));
        searchTerms.add(new TermRestriction(UserTermKeys.DISPLAY_NAME, MatchMode.CONTAINS, searchTerm));
        searchTerms.add(new TermRestriction(UserTermKeys.EMAIL, MatchMode.CONTAINS, searchTerm));

        Query<User> query =
                QueryBuilder.queryFor(User.class, EntityDescriptor.user(), Combine.anyOf(searchTerms), 0, 30);
        final Iterable<User> result = crowdService.search(query);

        result.forEach(user -> {

            if(user.isActive()) {
                delegatedUsers.add(convert(user));
            }
        });

        return delegatedUsers;
    }

    /**
     * Builds a DelegatedUser from a Confluence user. The key comes from the SAL profile looked up
     * by username and stays null when no profile exists. canRemove is always true.
     */
    private DelegatedUser convert(com.atlassian.user.User user) {
        String key = null;
        UserProfile userProfile = userManager.getUserProfile(user.getName());
        if (userProfile != null) {
            key = userProfile.getUserKey().getStringValue();
        }
        return new DelegatedUser(key, user.getFullName(), user.getName(), user.getEmail(), true,
                                 isUserReadOnly(user.getName())
        );
    }

    /**
     * Same as the other overload but for Crowd users, whose display name and email come from
     * getDisplayName and getEmailAddress.
     */
    private DelegatedUser convert(User user) {
        String key = null;
        UserProfile userProfile = userManager.getUserProfile(user.getName());
        if (userProfile != null) {
            key = userProfile.getUserKey().getStringValue();
        }

        return new DelegatedUser(key, user.getDisplayName(), user.getName(), user.getEmailAddress(), true,
                                 isUserReadOnly(user.getName())
        );
    }

    /**
     * A user is read-only when their Crowd directory does not allow UPDATE_USER. Null input, an
     * unknown user and a missing directory all count as editable and return false.
     */
    private boolean isUserReadOnly(String userKey) {
        if (userKey == null) {
            return false;
        }
        User user = crowdService.getUser(userKey);
        if (user == null) {
            return false;
        }
        long directoryId = user.getDirectoryId();
        Directory directory = crowdDirectoryService.findDirectoryById(directoryId);
        if (directory != null) {
            return !directory.getAllowedOperations().contains(OperationType.UPDATE_USER);
        }
        return false;
    }

    /**
     * Reports whether the group manager finds the group; a lookup error is logged and treated as
     * "does not exist".
     */
    @Override
    public boolean isGroupExists(String groupName) {
        try {
            if (groupManager.getGroup(groupName) == null) {
                return false;
            }
            return true;
        } catch (EntityException exp) {
            logger.error("Unable to add user to group " + exp.getMessage());
        }

        return false;
    }

    /**
     * Counts all member names with no deactivation filter, unlike getUsersInGroup, so the two can
     * disagree for the same group.
     */
    @Override
    public int getUsersCountInGroup(String groupName) {
        return userAccessor.getMemberNamesAsList(userAccessor.getGroup(groupName)).size();
    }

    @Override
    public String getApplicationType() {
        return Constants.CONFLUENCE;
    }

    @Override
    public String getAvatarUrl(String username) {
        return userAccessor.getUserProfilePicture(userAccessor.getUserByName(username)).getUriReference();
    }

    /**
     * Nesting is not checked for Confluence, so every member is reported as a direct member.
     */
    @Override
    public boolean isFromNestedGroup(String key, String groupName) {
        return false;
    }


    /**
     * Collects the plugin version, key, license label and license details into a map keyed by
     * Constants entries. Any exception while reading the license details is caught and logged at
     * debug level, and the support entitlement number is then stored as NONE.
     */
    @Override
    public Map<String, Object> getPluginInfo(PluginLicenseManager licenseManager) {
        logger.debug("Building plugin  data...");
        Map<String, Object> pluginAnalyticsData = new HashMap<>();
        // PluginAccessor is fetched from the Spring container by bean name on each call instead of
        // being injected.
        PluginAccessor pluginAccessor = (PluginAccessor) ContainerManager.getComponent("pluginAccessor");

        pluginAnalyticsData.put(Constants.PLUGIN_VERSION_KEY, pluginAccessor.getPlugin(
                Constants.CONFLUENCE_PLUGIN_KEY).getPluginInformation().getVersion());
        pluginAnalyticsData.put(Constants.PLUGIN_KEY_KEY, getPluginKey(licenseManager));
        pluginAnalyticsData.put(Constants.PLUGIN_LICENSE_KEY, getPluginLicense(licenseManager));

        try {
            Option<PluginLicense> licenseOption = licenseManager.getLicense();
            String licenseSEN = licenseOption.get().getSupportEntitlementNumber().get();
            if (licenseOption.isDefined()) {
                pluginAnalyticsData.put(Constants.PLUGIN_LICENSE_SEN, licenseSEN);
                pluginAnalyticsData.put(Constants.PLUGIN_LICENSE_IS_DATA_CENTER, licenseOption.get().isDataCenter());
                pluginAnalyticsData.put(Constants.PLUGIN_LICENSE_IS_UNLIMITED_EDITION, licenseOption.get().isUnlimitedEdition());
                pluginAnalyticsData.put(Constants.PLUGIN_LICENSE_ERROR, Constants.NONE);
                pluginAnalyticsData.put(Constants.PLUGIN_LICENSE_IS_EVAL, licenseOption.get().isEvaluation());
                pluginAnalyticsData.put(Constants.PLUGIN_LICENSE_IS_SUBSCRIPTION, licenseOption.get().isSubscription());
                pluginAnalyticsData.put(Constants.PLUGIN_LICENSE_TYPE, licenseOption.get().getLicenseType().name());
                pluginAnalyticsData.put(Constants.PLUGIN_LICENSE_IS_MAINTENANCE_EXPIRED, licenseOption.get().isMaintenanceExpired());
            } else {
                pluginAnalyticsData.put(Constants.PLUGIN_LICENSE_SEN, Constants.NONE);
            }

        } catch (Exception e) {
            logger.debug(
                    "Unable to fetch SupportEntitlementNumber for License when posting " + "PluginInfo event, Setting" +
                            " it to None.");
            pluginAnalyticsData.put(Constants.PLUGIN_LICENSE_SEN, Constants.NONE);
        }

        return pluginAnalyticsData;
    }

    private static String getPluginKey(final PluginLicenseManager pluginLicenseManager) {
        return pluginLicenseManager.getPluginKey();
    }

    /**
     * Returns one label: the error name for an invalid license, the license type for a valid one,
     * or UNLICENSED when no license is present.
     */
    private static String getPluginLicense(final PluginLicenseManager pluginLicenseManager) {
        // The null test guards against a manager that returns no Option at all, before isDefined
        // is asked.
        boolean licenseOk = pluginLicenseManager.getLicense() != null && pluginLicenseManager.getLicense().isDefined();

        if (licenseOk) {
            final PluginLicense pluginLicense = pluginLicenseManager.getLicense().get();
            licenseOk = pluginLicense.isValid();

            if (!licenseOk) {
                return pluginLicense.getError().get().name();
            } else {
                return pluginLicense.getLicenseType().name();
            }
        }
        return "UNLICENSED";
    }

    /**
     * Reads the Confluence license from the container's licenseService bean and reports its
     * license type, license version and maximum user count.
     */
    @Override
    public Map<String, Object> getHostInfo(HostLicenseInformation hostLicenseInformation) {
        Map<String, Object> data = new HashMap<>();
        LicenseService licenseService = (LicenseService) ContainerManager.getComponent("licenseService");
        ConfluenceLicense confluenceLicense = licenseService.retrieve();
        data.put(Constants.HOST_LICENSE_TYPE_KEY,
                 confluenceLicense.getLicenseType().name()
        );
        data.put(Constants.HOST_VERSION_KEY,
                 confluenceLicense.getLicenseVersion()
        );
        data.put(Constants.HOST_LICENSE_LEVEL_KEY,
                 confluenceLicense.getMaximumNumberOfUsers()
        );
        return data;
    }

    /**
     * Checks existence first, so the deactivation check only runs for known users.
     */
    @Override
    public boolean doesUserExistAndIsActive(String user) {
        return userAccessor.exists(user) && !userAccessor.isDeactivated(user);
    }

    @Override
    public int getMarketplaceAppId() {
        // Marketplace listing id
        return 0;
    }

    /**
     * For each delegation group, counts the active direct user owners plus the active members of
     * each owner group, then returns the largest count (0 for an empty list). Example: group A
     * with 2 active user owners and one owner group of 3 active members counts 5; group B with 4
     * user owners counts 4; the result is 5. A user listed directly and also inside an owner group
     * is counted twice.
     */
    @Override
    public int getMaxNoOfOwners(List<DelegationGroup> groups) {
        int index = 0;
        int[] countArr = new int[groups.size()];
        for (DelegationGroup del : groups) {
            int userCount = 0;
            UserOwner[] userOwners = del.getUserOwners();
            for (UserOwner user : userOwners) {
                if (!userAccessor.isDeactivated(user.getOwnerKey())) {
                    userCount++;
                }
            }
            GroupOwner[] groupOwners = del.getGroupOwners();
            for (GroupOwner owner : groupOwners) {
                // A failing group lookup is logged, and that owner group then adds nothing while
                // counting goes on.
                try {
                    for (String userKey : groupManager.getMemberNames(groupManager.getGroup(owner.getOwnerName()))) {
                        if (userKey == null) continue;
                        if (!userAccessor.isDeactivated(userKey)) {
                            userCount++;
                        }
                    }
                } catch (EntityException e) {
                    logger.error("Error while fetching group members", e);
                }
            }
            countArr[index] = userCount;
            index++;
        }
        return maxNumber(countArr);
    }

    /**
     * Starts from the first element instead of zero, so the true maximum is returned; an empty
     * array gives 0.
     */
    private int maxNumber(int[] countArr) {
        int max = countArr.length > 0 ? countArr[0] : 0;
        for (int ind = 1; ind < countArr.length; ind++) {
            if (countArr[ind] > max) {
                max = countArr[ind];
            }
        }
        return max;
    }

    /**
     * Sends a plain-text mail to the current remote user's address. Nothing happens when no
     * default SMTP server is set up or no user is logged in, and errors while building or queueing
     * the mail are logged, not thrown.
     */
    @Override
    public void sendEmail(String subject, String body) {
        final SMTPMailServer mailServer = mailServerManager.getDefaultSMTPMailServer();
        if (mailServer == null) {
            return;
        }

        try {
            if (userManager.getRemoteUser() != null) {
                MailQueueItem mailQueueItem = new ConfluenceMailQueueItem(
                        userManager.getRemoteUser().getEmail(), subject, body, "text/plain"
                );
                // The lambda is cast to the intersection Task & Serializable so the queued task is
                // also Serializable; it captures mailQueueItem and calls send when the "mail"
                // queue runs.
                taskManager.addTask("mail",(Task & Serializable) () -> mailQueueItem.send());
                logger.debug("Added message '{}' to the Confluence mail queue...", mailQueueItem.getSubject());
            }
        } catch (Exception e) {
            logger.error("Unable to send email: {}", e.getMessage());
        }
    }
}
