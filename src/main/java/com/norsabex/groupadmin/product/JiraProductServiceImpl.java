package com.norsabex.groupadmin.product;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.api.Query;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.Combine;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bc.group.search.GroupPickerSearchService;
import com.atlassian.jira.bc.license.JiraLicenseService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.jira.license.LicensedApplications;
import com.atlassian.jira.mail.Email;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.datacentercompatibility.HostLicenseInformation;
import com.google.common.collect.Lists;
import com.norsabex.groupadmin.Constants;
import com.norsabex.groupadmin.ao.DelegationGroup;
import com.norsabex.groupadmin.ao.DelegationService;
import com.norsabex.groupadmin.ao.GroupOwner;
import com.norsabex.groupadmin.ao.UserOwner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides functionality to interact with group related interactions
 * eg, adding/removing users, checking if user is member of group
 *
 */
public class JiraProductServiceImpl implements ProductService {

    private final GroupManager groupManager;
    private final DelegationService delegationService;
    private final UserManager userManager;
    /**
     * This is Jira's own user manager, alongside the SAL UserManager above; it is used for lookups
     * by user key and username that return ApplicationUser.
     */
    private final com.atlassian.jira.user.util.UserManager jiraUserManager;
    private final CrowdService crowdService;
    private final CrowdDirectoryService crowdDirectoryService;
    private final AvatarService avatarService;
    private final MailServerManager mailServerManager;
    private final GroupPickerSearchService groupPickerSearchService;

    public static final String JIRA_SOFTWARE_KEY_NAME = "jiraSoftware";
    public static final String JIRA_CORE_NAME = "JIRA Core";
    public static final String JIRA_SOFTWARE_NAME = "JIRA Software";

    private final Logger logger = LoggerFactory.getLogger(JiraProductServiceImpl.class);

    public JiraProductServiceImpl(final GroupManager groupManager,
                                  final UserManager userManager,
                                  final DelegationService delegationService,
                                  final com.atlassian.jira.user.util.UserManager jiraUserManager,
                                  final CrowdService crowdService,
                                  final CrowdDirectoryService crowdDirectoryService,
                                  final AvatarService avatarService,
                                  final MailServerManager mailServerManager,
                                  final GroupPickerSearchService groupPickerSearchService) {
        this.groupManager = groupManager;
        this.userManager = userManager;
        this.delegationService = delegationService;
        this.jiraUserManager = jiraUserManager;
        this.crowdService = crowdService;
        this.crowdDirectoryService = crowdDirectoryService;
        this.avatarService = avatarService;
        this.mailServerManager = mailServerManager;
        this.groupPickerSearchService = groupPickerSearchService;
    }

    /**
     * Finds group names starting with 'startString' that are not yet delegated
     *
     * @param startString The start of the group name
     * @param excluded A group name to leave out
     * @return Group names starting with 'startString'
     */
    @Override
    public List<String> getGroupsStartingWith(final String startString, final String excluded) {
        // At most 30 names come back from the prefix search, so filtering below can leave fewer
        // than 30 even when more groups match.
        final List<String> groups = new ArrayList<>() ;
        for (String groupName : this.userManager.findGroupNamesByPrefix(startString, 0, 30)) {
            // The excluded name is compared case-insensitively, so "Admins" also drops "admins".
            if (!excluded.equalsIgnoreCase(groupName)) {
                // Groups that already have a delegation are left out, so only undelegated groups
                // are offered.
                if (delegationService.getDelegatedGroup(groupName).length == 0) {
                    groups.add(groupName);
                }

            }
        }
        return groups;
    }


    @Override
    public List<DelegatedUser> getUsersInGroup(final String groupName) {
        final List<DelegatedUser> users = new ArrayList<>() ;
        // An unknown group name yields an empty list rather than an exception.
        Group group = this.groupManager.getGroup(groupName);
        if (group != null) {
            // Fetched once before the loop; any member not in this direct list reached the group
            // through a nested group.
            Collection<ApplicationUser> directUsersList = groupManager.getDirectUsersInGroup(group);
            // This member list includes nested-group members, and it is checked against the direct
            // list above.
            for (ApplicationUser applicationUser : this.groupManager.getUsersInGroup(group)) {
                boolean isNestedGroupMember = false;
                if (applicationUser != null) {
                    if (!directUsersList.contains(applicationUser)) {
                        isNestedGroupMember = true;
                        logger.debug("User " + applicationUser.getUsername() + " is part of nested group");
                    }

                    // Inactive users are dropped here, but nested ones are kept and flagged.
                    if (applicationUser.isActive()) {
                        users.add(convertApplicationUserWithAvatar(applicationUser, isNestedGroupMember));
                    }
                }
            }
        } else {
            logger.debug(String.format("group: %s is not found", groupName));
        }
        return users;
    }

    /**
     * Finds the existing groups delegated to a user
     *
     * @param user the user whose delegated groups are looked up
     * @return names of the delegated groups that exist
     */
    @Override
    public List<String> getDelegatedGroups(final String user) {
        final List<String> groupNames = new ArrayList<>();
        // Delegations whose group no longer exists are skipped, so the result can be shorter than
        // the stored delegation list.
        for (String groupName : delegationService.getGroupDelegation(user)) {
            Group group = this.groupManager.getGroup(groupName);
            if (group != null) {
                groupNames.add(group.getName());
            }
        }
        return groupNames;
    }

    /**
     * A method used for obtaining the all the users in Direct groups and Nested groups.
     *
     * @param group is a name of a group
     * @param user is a key of a particular user
     * @return A List of DelegatedUser
     */
    @Override
    public List<DelegatedUser> getDelegatedGroup(final String group, final String user) {
        final List<DelegatedUser> users = new ArrayList<>();
        // Without a delegation for this user, or without the group, the result is an empty list,
        // not an error.
        Group groupObj = groupManager.getGroup(group);
        if (!delegationService.hasGroupDelegation(group, user, null) || groupObj == null) {
            return users;
        }
        // Unlike getUsersInGroup, inactive users are included here and there is no nested flag or
        // avatar.
        for (final ApplicationUser applicationUser : this.groupManager.getUsersInGroup(groupObj)) {
            if (applicationUser != null) {
                users.add(convertApplicationUser(applicationUser));
            }
        }
        return users;
    }

    /**
     * Add a user into a group
     *
     * @param group is a name of a group
     * @param who   is a name of the Administrator or one of the owner
     * @param userToAdd is a key of the user to add to a group
     * @throws Exception when something fails during the execution
     */
    @Override
    public void addUserToGroup(final String group, final String who, final String userToAdd) throws Exception {
        // A caller without a delegation for the group gets a silent no-op, and so does an unknown
        // group or user key below.
        if (!delegationService.hasGroupDelegation(group, who, null)) {
            return;
        }

        Group groupObj = groupManager.getGroup(group);
        ApplicationUser applicationUser = jiraUserManager.getUserByKey(userToAdd);

        if (groupObj != null && applicationUser != null) {
            try {
                groupManager.addUserToGroup(applicationUser, groupObj);
            } catch (GroupNotFoundException | UserNotFoundException | OperationNotPermittedException | OperationFailedException e) {

                // The four Crowd exceptions are rethrown as a plain Exception carrying only the
                // message, so callers cannot tell them apart by type.
                logger.error(e.getMessage());
                throw new Exception(e.getMessage());
            }
        }
    }

    /**
     * Removes a user from a Group
     *
     * @param group is a name of a group
     * @param who   is a name of the Administrator or one of the owner
     * @param userToRemove is a key of the user to remove
     * @throws Exception when something fails during the execution
     */
    @Override
    public void removeUserFromGroup(final String group, final String who, final String userToRemove) throws Exception {

        // Same rule as addUserToGroup: no delegation, unknown group or unknown user key means
        // nothing is removed and nothing is thrown.
        if (!delegationService.hasGroupDelegation(group, who, null)) {
            return;
        }
        Group groupObj = groupManager.getGroup(group);
        ApplicationUser applicationUser = jiraUserManager.getUserByKey(userToRemove);

        if (groupObj != null && applicationUser != null) {
            try {
                // Removal goes through CrowdService with the directory user, so only
                // OperationNotPermittedException is caught and rewrapped here.
                this.crowdService.removeUserFromGroup(applicationUser.getDirectoryUser(), groupObj);
            } catch (OperationNotPermittedException notPermittedException) {
                logger.error("Operation not permitted: " + notPermittedException.getMessage());
                throw new Exception(notPermittedException.getMessage());
            }
        }
    }

    /**
     * Find a user by login, email or fullname
     *
     * @param searchTerm Search term for user.
     * @return List<DelegatedUser>
     */
    @Override
    public List<DelegatedUser> finderUsers(final String searchTerm, final String groupName) {
        final List<DelegatedUser> delegatedUsers = new ArrayList<>() ;
        List<SearchRestriction> searchTerms = new ArrayList<>();
        // The term may appear anywhere in the username, display name or email, because the three
        // restrictions are combined with anyOf below.
        searchTerms.add(new TermRestriction<>(UserTermKeys.USERNAME, MatchMode.CONTAINS, searchTerm));
        searchTerms.add(new TermRestriction<>(UserTermKeys.DISPLAY_NAME, MatchMode.CONTAINS, searchTerm));
        searchTerms.add(new TermRestriction<>(UserTermKeys.EMAIL, MatchMode.CONTAINS, searchTerm));

        // The query caps matches at 30 before inactive users are filtered out, so fewer than 30
        // may be returned.
        Query<User> query = QueryBuilder.queryFor(User.class, EntityDescriptor.user(), Combine.anyOf(searchTerms), 0,30);
        Iterable<User> result = this.crowdService.search(query);
        result.forEach(user -> {
            if (user.isActive()) {
                // The Crowd user is mapped back to a Jira ApplicationUser by username, because the
                // conversion needs the key and directory id.
                ApplicationUser applicationUser = jiraUserManager.getUserByName(user.getName());
                delegatedUsers.add(convertApplicationUser(applicationUser));
            }
        });
        return delegatedUsers;
    }

    private DelegatedUser convertApplicationUser(ApplicationUser applicationUser) {
        return new DelegatedUser(applicationUser.getKey(),
                                 applicationUser.getDisplayName(),
                                 applicationUser.getName(),
                                 applicationUser.getEmailAddress(),
                                true,
                                 isUserReadOnly(applicationUser.getDirectoryId()));
    }

    private DelegatedUser convertApplicationUserWithAvatar(ApplicationUser applicationUser, boolean isNestedGroupMember) {
        return new DelegatedUser(applicationUser.getKey(),
                                 applicationUser.getDisplayName(),
                                 applicationUser.getName(),
                                 applicationUser.getEmailAddress(),
                                 true,
                                 isUserReadOnly(applicationUser.getDirectoryId()),
                                 this.avatarService.getAvatarURL(applicationUser, applicationUser, Avatar.Size.SMALL).toString(),
                                 isNestedGroupMember,
                                true
        );
    }

    /**
     * A user counts as read-only when their directory does not allow UPDATE_USER; an unknown
     * directory id yields false.
     */
    private boolean isUserReadOnly(long directoryId){
        final Directory directory = this.crowdDirectoryService.findDirectoryById(directoryId);
        if (directory != null) {
            return !directory.getAllowedOperations().contains(OperationType.UPDATE_USER);
        }

        return false;
    }

    /**
     * Method is for obtaining the list of groups whose name contains the search string
     * and that are not yet part of the delegated group.
     *
     * @param search is the term used to search from the database
     * @param delegatedGroupName is the delegated group the found groups are checked against
     * @return List<String>  of groups that contain the search string
     */
    @Override
    public List<String> getGroupsContain(final String search, final String delegatedGroupName) {
        final List<String> groups = new ArrayList<>();
        List<Group> groupsList = this.groupPickerSearchService.findGroups(search);
        for (final Group group : groupsList)
        {
            // The search term is matched again, case-sensitively, on the returned names, and
            // groups already tied to delegatedGroupName are left out. A null search adds nothing.
            if (search != null && group.getName().contains(search) && !delegationService.hasGroupDelegation(delegatedGroupName, null, group.getName())) {
                groups.add(group.getName());
            }
        }
        return groups;
    }

    /**
     * Checks if a group exists or not
     *
     * @param groupName name of the group that you are looking for
     * @return true if group exists or false if it doesn't
     */
    @Override
    public boolean isGroupExists(final String groupName) {
        if(this.groupManager.getGroup(groupName) != null) {
            return true;
        }
        return false;
    }

    /**
     * Finds the members count in a Group
     *
     * @param groupName name of the group
     * @return the number of users in the group
     */
    @Override
    public int getUsersCountInGroup(final String groupName) {
        // Counts the names returned for the group, which is the number of users reported by the
        // group manager.
        return this.groupManager.getUserNamesInGroup(groupName).size();
    }

    /**
     * A getter method for the application that we are using.
     *
     * @return the type of application, here JIRA
     */
    @Override
    public String getApplicationType() {
        return Constants.JIRA;
    }

    @Override
    public String getAvatarUrl(String key) {
        ApplicationUser user = this.jiraUserManager.getUserByKey(key);
        // The same user is passed both as the viewer and as the avatar owner; the URL is for the
        // small size.
        return this.avatarService.getAvatarURL(user, user, Avatar.Size.SMALL).toString();
    }

    /**
     * Method used to check if the user is from nested group or not
     * Note that this will return false if user is part of both directGroup and Nested Group
     *
     * @param key key of the user in groups
     * @param groupName name of the group
     * @return boolean if the user is from a nested group
     */
    @Override
    public boolean isFromNestedGroup(final String key, final String groupName) {

        ApplicationUser user = this.jiraUserManager.getUserByKey(key);
        Group group = this.groupManager.getGroup(groupName);
        // Returns true whenever the user is not among the direct members, as the method comment
        // notes for direct-plus-nested users.
        return !this.groupManager.getDirectUsersInGroup(group).contains(user);
    }

    /**
     * Checks if the Selected User added to the group exists or not and is active or not
     *
     * @param user username of the user to the group
     * @return boolean True if the user exists else false
     */
    @Override
    public boolean doesUserExistAndIsActive(String user) {
        // The lookup is by username, and a missing user returns false just like an inactive one.
        User jiraUser = this.crowdService.getUser(user);
        if (jiraUser != null) {
            return jiraUser.isActive();
        }
        return false;
    }

    /**
     * Gets Plugin related information
     *
     * @return Map with plugin information's
     */
    @Override
    public Map<String, Object> getPluginInfo(final PluginLicenseManager licenseManager) {
        logger.debug("Building plugin  data...");
        final Map<String, Object> pluginAnalyticsData = new HashMap<>();
        final PluginAccessor pluginAccessor = ComponentAccessor.getPluginAccessor();

        // These three entries are always set before the try block, so they survive any failure
        // while reading license details.
        pluginAnalyticsData.put(Constants.PLUGIN_VERSION_KEY, getPluginVersion(licenseManager, pluginAccessor));
        pluginAnalyticsData.put(Constants.PLUGIN_KEY_KEY, getPluginKey(licenseManager));
        pluginAnalyticsData.put(Constants.PLUGIN_LICENSE_KEY, getPluginLicense(licenseManager));

        try {
            final Option<PluginLicense> licenseOption = licenseManager.getLicense();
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
            // On any failure the SEN falls back to "NONE", while entries already put stay in the
            // map.
            logger.debug("Unable to fetch SupportEntitlementNumber for License when posting PluginInfo event, Setting it to None.");
            pluginAnalyticsData.put(Constants.PLUGIN_LICENSE_SEN, Constants.NONE);
        }

        return pluginAnalyticsData;
    }

    private static String getPluginVersion(final PluginLicenseManager licenseManager, final PluginAccessor pluginAccessor) {
        return pluginAccessor.getPlugin(licenseManager.getPluginKey())
                .getPluginInformation()
                .getVersion();
    }

    private static String getPluginKey(final PluginLicenseManager licenseManager) {
        return licenseManager.getPluginKey();
    }

    private static String getPluginLicense(final PluginLicenseManager licenseManager) {
        // Returns the error name for an invalid license, the license type for a valid one, and
        // "UNLICENSED" when none is present.
        boolean licenseOk = licenseManager.getLicense() != null && licenseManager.getLicense().isDefined();
        if (licenseOk) {
            PluginLicense pluginLicense = licenseManager.getLicense().get();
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
     * Get Host related information
     * @param hostLicenseInformation license information of the host product
     *
     * @return Map with Host Information, or null if it could not be built
     */
    @Override
    public Map<String, Object> getHostInfo(HostLicenseInformation hostLicenseInformation) {
        Map<String, Object> data = new HashMap<>();
        final JiraLicenseService jiraLicenseService = ComponentAccessor
                .getComponent(JiraLicenseService.class);
        final List<LicenseDetails> jiraLicenseDetails =  Lists.newArrayList(
                jiraLicenseService.getLicenses());
        try {
            // The license entries are matched by application description, ignoring case, against
            // the JIRA Core and JIRA Software names.
            LicenseDetails coreLicenceDetail = jiraLicenseDetails.stream().
                    filter(item -> JIRA_CORE_NAME.equalsIgnoreCase(item.getApplicationDescription())).findAny().orElse(null);
            LicenseDetails softwareLicenceDetail = jiraLicenseDetails.stream().
                    filter(item -> JIRA_SOFTWARE_NAME.equalsIgnoreCase(item.getApplicationDescription())).findAny().orElse(null);
            //Populate host license details
            populateBaseLicenseDetails(data, hostLicenseInformation, jiraLicenseService.getServerId());
            // Core details go at the top level of the map, and if Core is absent no license keys
            // are added there.
            populateJiraLicenseDetails(data, coreLicenceDetail);
            if (softwareLicenceDetail != null) {
                Map<String, Object> jiraSoftwareData = new HashMap<>();
                populateJiraLicenseDetails(jiraSoftwareData, softwareLicenceDetail);
                // Software details are nested under their own key so they don't overwrite the Core
                // keys.
                data.put(JIRA_SOFTWARE_KEY_NAME, jiraSoftwareData);
            }

            } catch (Exception e) {
                // Any failure while building discards the whole map, so callers must handle a null
                // result.
                data = null;
            }
        return data;
    }

    private static void populateBaseLicenseDetails(Map<String, Object> data,
                                                   HostLicenseInformation hostLicenseInformation, String serverId) {
        // A missing server id is stored as "NONE" so the key is always present.
        data.put(Constants.HOST_SERVER_ID_KEY, serverId == null ? Constants.NONE : serverId);
        data.put(Constants.HOST_VERSION_KEY, ComponentAccessor.getApplicationProperties().getString("jira.version"));
        if (hostLicenseInformation != null) {
            data.put(Constants.HOST_IS_DATA_CENTER, hostLicenseInformation.isDataCenter());
            data.put(Constants.HOST_IS_EVALUATION, hostLicenseInformation.isEvaluation());

            // The edition is added only when the Option is present and defined.
            if (hostLicenseInformation.getEdition() != null && hostLicenseInformation.getEdition().isDefined()) {
                data.put(Constants.HOST_EDITION, hostLicenseInformation.getEdition().get());
            }
        }
    }

    private static void populateJiraLicenseDetails(Map<String, Object> data, LicenseDetails licenceDetails) {
        int totalUserLimit = 0;
        // A null license adds no entries.
        if (licenceDetails != null) {
            data.put(Constants.HOST_LICENSE_TYPE_KEY, licenceDetails.getLicenseType() == null ? Constants.NONE : licenceDetails.getLicenseType().name());
            data.put(Constants.HOST_SEN_KEY, licenceDetails.getSupportEntitlementNumber() == null ? Constants.NONE : licenceDetails.getSupportEntitlementNumber());
            data.put(Constants.HOST_MAX_USERS_KEY, licenceDetails.getJiraLicense() == null ? Constants.NONE : licenceDetails.getJiraLicense().getMaximumNumberOfUsers());
            totalUserLimit = getUserLimit(licenceDetails);
            // The user limit is stored as a string; for example, a limit of 250 becomes "250".
            data.put(Constants.HOST_LICENSE_LEVEL_KEY, Integer.toString(totalUserLimit));
        }
    }

    private static int getUserLimit(LicenseDetails licenceDetail) {
        int totalUserLimit = 0;
        // A null license or one with no licensed applications gives 0.
        if (licenceDetail != null) {
            LicensedApplications applications = licenceDetail.getLicensedApplications();
            Set<ApplicationKey> keys = applications.getKeys();
            for(ApplicationKey key:keys) {
                totalUserLimit = applications.getUserLimit(key);
            }
        }
        return totalUserLimit;
    }

    /**
     * Returns the Marketplace App Id for the APP We Create
     * @return Marketplace app Id
     */
    @Override
    public int getMarketplaceAppId() {
        return 1215247;
    }

    /**
     * Gets Max No of Active User Owners in a delegation Group
     *
     * @param groups Delegation Groups
     * @return the highest owner count among the groups
     */
    @Override
    public int getMaxNoOfOwners(List<DelegationGroup> groups) {
        // countArr keeps one owner count per delegation group, in list order, and index tracks the
        // position.
        int index = 0;
        int userCount = 0;
        int[] countArr = new int[groups.size()];
        for(DelegationGroup del : groups) {
            userCount = 0;
            UserOwner[] userOwners = del.getUserOwners();
            // Direct user owners are all counted, without an active check.
            userCount += userOwners.length;
            GroupOwner[] groupOwners = del.getGroupOwners();
            for(final GroupOwner owner: groupOwners) {
                // An owner group that no longer exists adds nothing.
                Group ownerGroup = groupManager.getGroup(owner.getOwnerName());
                if (ownerGroup == null) continue;
                Collection<ApplicationUser> groupMembers = this.groupManager.getUsersInGroup(ownerGroup);
                for(ApplicationUser user: groupMembers) {
                    // Members of owner groups are counted only when active.
                    if(user.isActive()) {
                        userCount ++;
                    }
                }
            }
            countArr[index] = userCount;
            index++;
        }
        // An empty group list gives 0.
        return maxNumber(countArr);
    }

    /**
    Gets Max No of a particular number in a given array
    *@param countArr No of array Elements to compare max with
    @return Max No from Array
    */
    private int maxNumber(int[] countArr) {
        // Starting from the first element lets negative values work as well; an empty array
        // returns 0.
        int max = countArr.length >0 ? countArr[0]:0;
        for(int ind=1; ind < countArr.length; ind++) {
            if(countArr[ind] > max) {
                max = countArr[ind];
            }
        }
        return max;
    }

    @Override
    public void sendEmail(String subject, String body) {
        final SMTPMailServer mailServer = mailServerManager.getDefaultSMTPMailServer();
        // With no default SMTP server configured, nothing is sent and no error is raised.
        if (mailServer == null) {
            return;
        }
        try {
            // Mail goes only to the current remote user's own address, and without a remote user
            // nothing is sent.
            if (userManager.getRemoteUser() != null) {
                Email mail = new Email(userManager.getRemoteUser().getEmail());
                mail.setSubject(subject);
                Multipart mainPart = new MimeMultipart();
                MimeBodyPart messageBodyPart = new MimeBodyPart();
                // The body is sent as UTF-8 plain text inside a single-part multipart.
                messageBodyPart.setContent(body, "text/plain; charset=utf-8");
                mainPart.addBodyPart(messageBodyPart);
                mail.setMultipart(mainPart);
                mailServer.send(mail);
                logger.debug("Sending message '{}' from Jira SMTP mail server", subject);
            }
        } catch (Exception e) {
            // Send failures are logged rather than thrown, so callers get no signal that the mail
            // was lost.
            logger.error("Unable to send email: {}", e.getMessage());
        }
    }
}
