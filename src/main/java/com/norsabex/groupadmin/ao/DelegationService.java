/*
 * Declares the service over the delegation entities. It adds and removes delegated groups and
 * their user, group and favorite owners, counts and pages DelegationGroup rows, reads Delegation
 * records and stores each user's preferred view. ShouldShowCondition calls isActiveUserDelegate to
 * decide whether the app's UI is shown. DelGroupsListener reads getAllDelegatedGroupObjs and the
 * owner counts to build its analytics payloads.
 */
package com.norsabex.groupadmin.ao;

import java.util.List;

public interface DelegationService {
    /**
     * Checks if a user has delegation for a group.
     */
    public boolean hasGroupDelegation(String groupName, String userKey, String groupOwnerName);

    /**
     * Add group delegation
     */
    public void addGroupDelegation(String groupName);

    /**
     * Remove group delegation
     */
    public void removeGroupDelegation(String groupName);

    public List<String> getGroupDelegation(String userKey);

    /**
     * Gets all records from Delegation entity
     * @return list of entities
     */
    public List<Delegation> getAllDelegatedGroups();

    /**
     * Gets delegated group
     */
    public DelegationGroup[] getDelegatedGroup(String groupName);

    /**
     * Takes no user argument. ShouldShowCondition calls it only after its license check passes,
     * and then returns this result as its own.
     */
    public boolean isActiveUserDelegate();

    public List<String> getAllOwnerUsers();

    public List<String> getAllOwnerGroups();

    /**
     * DelGroupsListener puts this value, getMaxOwnerUsers and getNoOfZeroOwnerGroups into its
     * analytics config map under the matching Constants keys.
     */
    public int getMaxOwnerGroups();

    public int getMaxOwnerUsers();
    
    public int getNoOfZeroOwnerGroups();

    public void addUserOwner(String groupName, String userKey);

    public void addGroupOwner(String groupName, String ownerName);

    public void removeUserOwner(String groupName, String userKey);

    public void removeUserOwnerInBulk(String userKey);

    public void removeGroupOwner(String groupName, String ownerName);

    public void removeGroupOwnerInBulk(String groupName);

    /**
     * Only a page number selects the page; the page size is not part of the contract.
     * getDelegationGroupCount gives the total for working out the page range.
     */
    public List<DelegationGroup> getPaginatedDelegatedGroups(int pageNo);

    public int getDelegationGroupCount();

    public boolean doesGroupExist(String groupName);

    public List<DelegationGroup> getPaginatedFilteredDelegatedGroups(String filterGroup, int pageNo);

    public int getfilteredDelegatedGroupsSize(String filterGroup);

    /**
     * These Old variants take user key and group key strings, the same kinds of value the
     * Delegation entity stores, while the other add and remove methods take group and owner names.
     */
    public void removeGroupDelegationOld(String group, String userKey, String groupKey);

    public void removeGroupDelegationOldInBulk(String userKey, String groupKey);

    public void removeGroupDelegationOld(String groupName, String userKey);

    public void removeGroupDelegationOldInBulk(String userKey);

    public void removeGroupDelegationOld(String groupName);

    public void addGroupDelegationOld(String groupName, String userKey);

    public void addGroupOwnerDelegationOld(String groupName, String groupKey);

    /**
     * Return all groups that have owners
     */
    public List<String> getAllDelegatedGroupNames();

    /**
     * DelGroupsListener guards against a null result from this method and counts it as zero
     * groups.
     */
    public List<DelegationGroup> getAllDelegatedGroupObjs();

    public List<String> getFavoriteGroupUsers(String groupName);

    public void addFavoriteUserGroup(String groupName, String userKey);

    public void removeFavoriteUserGroup(String groupName, String userKey);

    public List<DelegationGroup> getDelegationGroupObjs(List<String> groupNames);

    public void setAsPreferredViewForUser(String view, String userKey);

    public String getPreferredViewForUser(String userKey);

    public List<String> getAllGroups();
}
