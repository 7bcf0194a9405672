/*
 * Declares the product-specific operations used for delegated group administration: group lookup
 * and membership changes, user search, license and host data for analytics, and email.
 * JiraProductServiceImpl implements them on Jira's group, user and license services.
 */
package com.norsabex.groupadmin.product;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.datacentercompatibility.HostLicenseInformation;
import com.norsabex.groupadmin.ao.DelegationGroup;

import java.util.List;
import java.util.Map;

/**
 * Interface describing the product specific operations, implemented per product
 *
 */
public interface ProductService {

    List<String> getGroupsStartingWith( String startString, String excluded);

    List<String> getGroupsContain( String search, String delegatedGroupName);

    List<DelegatedUser> getUsersInGroup(String groupName);

    List<String> getDelegatedGroups(String user);

    List<DelegatedUser> getDelegatedGroup( String group,  String user);

    /**
     * In the Jira implementation, nothing happens when 'who' holds no delegation for the group;
     * only a failed membership change throws.
     */
    void addUserToGroup( String group, String who,  String userToAdd) throws Exception;

    void removeUserFromGroup( String group, String who,  String userToRemove) throws Exception;

    List<DelegatedUser> finderUsers( String searchTerm,  String groupName);

    boolean isGroupExists( String groupName);

    int getUsersCountInGroup( String groupName);

    String getApplicationType();

    String getAvatarUrl(String key);

    boolean isFromNestedGroup( String key, String groupName);

    Map<String, Object> getPluginInfo(PluginLicenseManager licenseManager);

    Map<String, Object> getHostInfo(HostLicenseInformation hostLicenseInformation);

    boolean doesUserExistAndIsActive( String user);


    int getMarketplaceAppId();

    /**
     * Counts each group's user owners plus active members of its owner groups, and returns the
     * highest count, or 0 for an empty list.
     */
    int getMaxNoOfOwners(List<DelegationGroup> groups);

    /**
     * Mails the current user and does nothing when no default SMTP server exists.
     */
    void sendEmail(String subject, String body);
}
