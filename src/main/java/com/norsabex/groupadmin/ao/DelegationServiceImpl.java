/*
 * Answers which groups a user may administer by combining two paths: direct UserOwner rows on a
 * DelegationGroup, and membership of a group named by a GroupOwner row. UserOwner, GroupOwner and
 * FavoriteUserOwner rows hang off a DelegationGroup through DELEGATION_GROUP_ID. The legacy
 * Delegation table instead keeps the group, a user key and an owner group together in one row.
 * Whether a group still exists is asked of the user manager at read time, and rows for vanished
 * groups are filtered out or deleted. Most writes clear the shared cache before changing rows, so
 * the next isActiveUserDelegate call recomputes from the tables.
 */
package com.norsabex.groupadmin.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.CacheManager;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.norsabex.groupadmin.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores delegation settings through ActiveObjects: delegated groups, their user and group owners,
 * favourites, legacy Delegation rows and per-user view preferences. Writes that change ownership
 * clear the "norsabex-groups-admin" cache, which holds the per-user results of
 * isActiveUserDelegate.
 */
public class DelegationServiceImpl implements DelegationService
{
    /**
     * Wraps most writes, and some reads, in a transaction callback; each callback here returns a
     * value or null.
     */
    private final TransactionTemplate transactionTemplate;
    private final ActiveObjects activeObjects;
    private final UserManager userManager;
    /**
     * The cache is fetched by name on each use rather than held in a field, so every method clears
     * or reads the same named cache.
     */
    private final CacheManager cacheManager;
    /**
     * Read only by getAllGroups, for the comma-separated list of groups kept out of delegation.
     */
    private final PluginSettingsFactory  pluginSettingsFactory;
    private static Logger logger = LoggerFactory.getLogger(DelegationServiceImpl.class);

    public DelegationServiceImpl(TransactionTemplate transactionTemplate, ActiveObjects activeObjects, UserManager userManager, CacheManager cacheManager, PluginSettingsFactory pluginSettingsFactory)
    {
        this.transactionTemplate = transactionTemplate;
        this.activeObjects = activeObjects;
        this.userManager = userManager;
        this.cacheManager = cacheManager;
        this.pluginSettingsFactory = pluginSettingsFactory;
    }

    /**
     * Checks exactly one kind of owner: a user key when the owner group name is blank, or an owner
     * group when the user key is blank; both given or both blank yields false. Only the first
     * DelegationGroup row with the name is used. On the user path a user also counts as owner
     * through membership of any owner group of that group, so a user with no direct row can still
     * yield true.
     */
    public boolean hasGroupDelegation (final String delegatedGroup, final String userOwnerKey, final String groupOwnerName){
        final DelegationGroup[] delegationGroups = activeObjects.find(DelegationGroup.class,
                Query.select().where("GROUP_NAME = ?", delegatedGroup));

        // An undelegated group has no owners, and returning here also keeps delegationGroups[0]
        // from being read on an empty array.
        if(delegationGroups.length == 0)
            return false;

        if(StringUtils.isBlank(groupOwnerName) && !StringUtils.isBlank(userOwnerKey)) {
            return transactionTemplate.execute(new TransactionCallback<Boolean>() {

                public Boolean doInTransaction() {
                    UserOwner[] userObjs = activeObjects.find(UserOwner.class, Query.select().where(" OWNER_KEY = ? AND DELEGATION_GROUP_ID = ? ", userOwnerKey, delegationGroups[0].getID()));
                    if (userObjs.length > 0) {
                        return true;
                    } else {
                        // Fallback for users without a direct row: getDelegatedGrpsFromGrpOwner
                        // lists each still-existing delegated group reached through owner-group
                        // membership, and the group name is matched exactly against that list.
                        List<String> delegatedGroupsForUser = getDelegatedGrpsFromGrpOwner(userOwnerKey);
                        return delegatedGroupsForUser.contains(delegationGroups[0].getGroupName());
                    }
                }
            });
        }
        else if(!StringUtils.isBlank(groupOwnerName) && StringUtils.isBlank(userOwnerKey)) {
            return transactionTemplate.execute(new TransactionCallback<Boolean>() {

                public Boolean doInTransaction() {
                    // Owner groups are matched on the exact stored OWNER_NAME of this group's
                    // rows.
                    GroupOwner[] grpOwners = activeObjects.find(GroupOwner.class, Query.select().where(" OWNER_NAME = ? AND DELEGATION_GROUP_ID = ? ", groupOwnerName, delegationGroups[0].getID()));
                    return grpOwners.length > 0;
                }
            });
        }
        else {
            return false;
        }
    }

    /**
     * Adds a delegation group for each name in the comma-separated list that is not delegated yet
     *
     * @param groupName comma-separated group names
     */
    public void addGroupDelegation(String groupName){
        // The cache is cleared before any row is written, even when every name turns out to be
        // delegated already.
        cacheManager.getCache("norsabex-groups-admin").removeAll();

        // Names are not trimmed, so "a, b" yields "a" and " b"; each name runs in its own
        // transaction, so a failure part-way keeps the groups committed before it.
        String[] groups = groupName.split(",");
        for (final String grp : groups)
        {
            transactionTemplate.execute(new TransactionCallback<Object>()
            {

                public Object doInTransaction()
                {
                    DelegationGroup[] delegationGroups = activeObjects.find(DelegationGroup.class, Query.select().where(
                            "GROUP_NAME = ?", grp));

                    // Names already stored, or repeated in the list, are skipped because each name
                    // is looked up in a fresh transaction; the lower-cased copy is what the
                    // filtered search methods match with LIKE.
                    if (delegationGroups.length == 0)
                    {
                        // It was a new group delegation add this to the system
                        DelegationGroup delegationGroup = activeObjects.create(DelegationGroup.class);
                        delegationGroup.setGroupName(grp);
                        delegationGroup.setLowerGroupName(grp.toLowerCase());
                        delegationGroup.save();
                    }

                    return null;
                }

            });

        }
    }

    /**
     * A name is skipped when a Delegation row already holds the group with this user key (a null
     * user matches a row without one).
     */
    public void addGroupDelegationOld (String groupName, String user){
        // The cache is cleared up front whether or not any row ends up being added.
        cacheManager.getCache("norsabex-groups-admin").removeAll();

        String[] groups = groupName.split(",");
        for (final String grp:groups){
            // All legacy rows of the group are read outside a transaction and user keys compared
            // in memory with the null-safe StringUtils.equals; example: rows (g, u1) and (g, null)
            // make both u1 and a null user skip g, while u2 gets a new row.
            if (Arrays.stream(activeObjects.find(Delegation.class, Query.select().where(" GROUP_OBJ = ? ", grp)))
                    .noneMatch(delegation -> StringUtils.equals(delegation.getUserKey(), user))){
                transactionTemplate.execute(new TransactionCallback<Object>() {

                    public Object doInTransaction() {
                        // The new row sets only the group and the user key, leaving the owner
                        // group unset.
                        Delegation delegation = activeObjects.create(Delegation.class);
                        delegation.setGroupObj(grp);
                        delegation.setUserKey(user);
                        delegation.save();

                        return null;
                    }

                });
            }
        }
    }

    /**
     * Adds one legacy row linking a group to an owner group unless that pair already exists; a
     * null or blank owner group adds nothing, though the cache has still been cleared.
     */
    public void addGroupOwnerDelegationOld (final String groupName, final String ownerGroup){
        cacheManager.getCache("norsabex-groups-admin").removeAll();

        transactionTemplate.execute(new TransactionCallback<Object>() {
            public Object doInTransaction() {
                if(ownerGroup!=null && ownerGroup.trim().length() > 0){
                    Delegation[] items = activeObjects.find(Delegation.class, Query.select().where(" GROUP_OBJ = ? AND GROUP_KEY = ? ", groupName, ownerGroup));
                    if (items.length == 0){
                        Delegation delegation = activeObjects.create(Delegation.class);
                        delegation.setGroupObj(groupName);
                        delegation.setGroupKey(ownerGroup);
                        delegation.save();
                        logger.debug("Delegation2 AO - " + delegation.toString());
                    }
                }
                return null;
            }
        });

    }

    /**
     * Removes the legacy rows pairing this group with this user; the cache is cleared and the
     * transaction run only when at least one such row exists, so a miss costs one query and keeps
     * the cache.
     */
    public void removeGroupDelegationOld (final String groupName, final String user){
        if (activeObjects.find(Delegation.class, Query.select().where(" GROUP_OBJ = ? AND USER_KEY = ? ", groupName, user)).length > 0){
            cacheManager.getCache("norsabex-groups-admin").removeAll();

            transactionTemplate.execute(new TransactionCallback<Object>() {

                public Object doInTransaction() {
                    // The rows are looked up again inside the transaction instead of reusing the
                    // result of the check above.
                    activeObjects.delete(activeObjects.find(Delegation.class, Query.select().where(" GROUP_OBJ = ? AND USER_KEY = ? ", groupName, user)));
                    return null;
                }

            });
        }
    }

    /**
     * Deletes every legacy row of this user across all groups, clearing the cache even when none
     * match.
     */
    public void removeGroupDelegationOldInBulk (final String user){

        cacheManager.getCache("norsabex-groups-admin").removeAll();

        transactionTemplate.execute(new TransactionCallback<Object>() {

            public Object doInTransaction() {
                // always delete all existing matching users
                activeObjects.delete(activeObjects.find(Delegation.class, Query.select().where(" USER_KEY = ? ", user)));
                return null;
            }

        });
    }

    /**
     * Deletes by user, by owner group, or by both, depending on which of the two arguments is
     * non-blank. Nothing is deleted unless a Delegation row of the group names the user or the
     * owner group.
     */
    public void removeGroupDelegationOld (final String groupName, final String user, final String ownerGroup){
        // The pre-check accepts a row whose user key or owner group equals the argument; with user
        // "u" and owner group "g2", a single row (grp, null, g2) is enough to go ahead.
        if (activeObjects.find(Delegation.class, Query.select().where(" GROUP_OBJ = ? AND (USER_KEY = ? OR GROUP_KEY = ?) ", groupName, user, ownerGroup)).length > 0){
            cacheManager.getCache("norsabex-groups-admin").removeAll();

            transactionTemplate.execute(new TransactionCallback<Object>() {

                public Object doInTransaction() {
                    // if a user was passed in only delete the user
                    if (user != null && user.trim().length() > 0 && (ownerGroup == null || (ownerGroup != null && ownerGroup.trim().length() == 0))){
                        // Case one: a non-blank user with a null or blank owner group deletes only
                        // this user's rows of the group.
                        activeObjects.delete(activeObjects.find(Delegation.class, Query.select().where(" GROUP_OBJ = ? AND USER_KEY = ? ", groupName, user)));
                    }
                    // else only remove the group
                    else if (ownerGroup != null && ownerGroup.trim().length() > 0 && (user == null || ( user!= null && user.trim().length() == 0))){
                        // Case two is the reverse: a non-blank owner group with a null or blank
                        // user deletes only rows naming that owner group.
                        activeObjects.delete(activeObjects.find(Delegation.class, Query.select().where(" GROUP_OBJ = ? AND GROUP_KEY = ? ", groupName, ownerGroup)));
                    }
                    else if (ownerGroup != null && ownerGroup.trim().length() > 0 && user != null && user.trim().length() > 0){

                        // Case three, both non-blank, deletes both kinds; when both are blank no
                        // branch runs and nothing is deleted.
                        activeObjects.delete(activeObjects.find(Delegation.class, Query.select().where(" GROUP_OBJ = ? AND USER_KEY = ? ", groupName, user)));
                        activeObjects.delete(activeObjects.find(Delegation.class, Query.select().where(" GROUP_OBJ = ? AND GROUP_KEY = ? ", groupName, ownerGroup)));
                    }
                    return null;
                }

            });
        }
    }

    /**
     * Same three cases as the group-scoped removal but across every group; the cache is cleared
     * before the checks, so two blank arguments still clear it while deleting nothing. Example:
     * user "u" with owner group "" deletes all rows with USER_KEY u.
     */
    public void removeGroupDelegationOldInBulk (final String user, final String ownerGroup){
        cacheManager.getCache("norsabex-groups-admin").removeAll();

        transactionTemplate.execute(new TransactionCallback<Object>() {

            public Object doInTransaction() {
                // A user alone selects rows by USER_KEY only; the group column is not part of the
                // filter here.
                if (user != null && user.trim().length() > 0 && (ownerGroup == null || (ownerGroup != null && ownerGroup.trim().length() == 0))){
                    activeObjects.delete(activeObjects.find(Delegation.class, Query.select().where(" USER_KEY = ? ", user)));
                }
                else if (ownerGroup != null && ownerGroup.trim().length() > 0 && (user == null || ( user!= null && user.trim().length() == 0))){
                    activeObjects.delete(activeObjects.find(Delegation.class, Query.select().where(" GROUP_KEY = ? ", ownerGroup)));
                }
                else
                {
                    if (ownerGroup != null && ownerGroup.trim().length() > 0 && user != null && user.trim().length() > 0){
                        activeObjects.delete(activeObjects.find(Delegation.class, Query.select().where(" USER_KEY = ? ",user)));
                        activeObjects.delete(activeObjects.find(Delegation.class, Query.select().where(" GROUP_KEY = ? ", ownerGroup)));
                    }
                }
                return null;
            }

        });

    }

    /**
     * Drops every legacy row of the group, whatever user or owner group it names.
     */
    public void removeGroupDelegationOld (final String groupName){
        cacheManager.getCache("norsabex-groups-admin").removeAll();

        transactionTemplate.execute(new TransactionCallback<Object>() {

            public Object doInTransaction() {

                activeObjects.delete(activeObjects.find(Delegation.class, Query.select().where(" GROUP_OBJ = ?  ", groupName)));

                return null;
            }

        });
    }

    /**
     * Removes a delegated group with all rows linked to it; if several rows share the name, all of
     * them go.
     */
    public void removeGroupDelegation(final String groupName){
        cacheManager.getCache("norsabex-groups-admin").removeAll();

        transactionTemplate.execute(new TransactionCallback<Object>() {

            public Object doInTransaction()
            {
                DelegationGroup[] delegationGroups = activeObjects.find(DelegationGroup.class,
                        Query.select().where(" GROUP_NAME = ?  ", groupName));

                // Owner and favourite rows point to their group through DELEGATION_GROUP_ID, so
                // they are deleted before the group rows and none is left pointing at a removed
                // group.
                for (DelegationGroup delegationGroup : delegationGroups)
                {
                    // delete all the sub elements (owners)
                    activeObjects.delete(delegationGroup.getUserOwners());
                    activeObjects.delete(delegationGroup.getGroupOwners());
                    activeObjects.delete(delegationGroup.getFavoriteUserOwners());
                }
                activeObjects.delete(delegationGroups);

                return null;
            }

        });
    }

    /**
     * Main method for looking up what Groups the user may delegate
     *
     * @param userKey
     * @return sorted names of the groups the user may delegate
     */
    public List<String> getGroupDelegation (final String userKey){

        // Group-owner results are gathered before the transaction starts; they already leave out
        // groups that no longer exist.
        List<String> delegatedGroupsForUser = getDelegatedGrpsFromGrpOwner(userKey);

        return transactionTemplate.execute(new TransactionCallback<List<String>>() {
            public List<String> doInTransaction() {
                List<String> groupNames = new ArrayList<String>();

                UserOwner[] userObjs = activeObjects.find(UserOwner.class, Query.select().where(" OWNER_KEY = ?", userKey));

                // A direct owner row counts only while its group still exists in the user
                // directory, which costs one prefix lookup per row.
                for (UserOwner dlgUserObj : userObjs){
                    if (doesGroupExist(dlgUserObj.getDelegationGroup().getGroupName())){
                        groupNames.add(dlgUserObj.getDelegationGroup().getGroupName());
                    }
                }

                groupNames.addAll(delegatedGroupsForUser);
                // Merging through a HashSet drops names reached both directly and through an owner
                // group, and sorting then fixes the order; example: direct [B, A] plus group-owned
                // [A, C] gives [A, B, C].
                groupNames = new ArrayList<String>(new HashSet<String>(groupNames));
                Collections.sort(groupNames);

                return groupNames;
            }
        });
    }

    /**
     * Returns every row with exactly this name, or an empty array; callers treat element 0 as the
     * group.
     */
    public DelegationGroup[]  getDelegatedGroup(final String groupName) {
        return activeObjects.find(DelegationGroup.class, Query.select().where(" GROUP_NAME = ?", groupName));
    }

    public List<DelegationGroup> getDelegationGroupObjs(List<String> groupNames){
        List<DelegationGroup> delGroupObjs = new ArrayList<DelegationGroup>();
        for (String groupName: groupNames){
            // The result keeps the input's order and size, with null for each name that has no
            // row, so callers must allow nulls; the lookup runs twice for each name that is found.
            delGroupObjs.add(getDelegatedGroup(groupName).length > 0 ? getDelegatedGroup(groupName)[0] : null );
        }
        return delGroupObjs;
    }

    /**
     * Reads all legacy rows sorted by GROUP_OBJ, then updateGroups repairs and prunes them, so
     * this read can also save and delete rows.
     */
    public List<Delegation> getAllDelegatedGroups(){
        List<Delegation> delegationObjs =  transactionTemplate.execute(new TransactionCallback<List<Delegation>>() {
            public List<Delegation> doInTransaction() {
                return Arrays.asList(activeObjects.find(Delegation.class, Query.select().order("GROUP_OBJ ASC")));
            }
        });
        return updateGroups(delegationObjs);
    }

    /**
     * Finds the names of delegated groups whose owner groups contain the user. A name is only included
     * so long as that group still exists.
     *
     * @param userKey
     * @return distinct names of the delegated groups the user owns through an owner group
     */
    private List<String> getDelegatedGrpsFromGrpOwner (final String userKey){
        // Every GroupOwner row is loaded and filtered in memory, so the cost grows with all owner
        // rows rather than with the user's own.
        List<GroupOwner> groupOwnerObjs = transactionTemplate.execute(new TransactionCallback<List<GroupOwner>>() {
            public List<GroupOwner> doInTransaction() {
                return Arrays.asList(activeObjects.find(GroupOwner.class));
            }
        });

        // lookup the user so we can start asking for groups they own
        UserProfile uProfile = userManager.getUserProfile(new UserKey(userKey));
        // A key that resolves to no profile yields an empty list instead of an error.
        UserKey uKey = (uProfile != null) ? uProfile.getUserKey() : null;

        List<String> delegatedGroupsForUser = new ArrayList<String>();

        if (uKey != null)
        {
            // A row passes when the user is in its owner group and the delegated group still
            // exists; distinct collapses a group reached through several owner groups, e.g. owner
            // groups g1 and g2 of group X both holding the user give X once.
            delegatedGroupsForUser = groupOwnerObjs.stream()
                     .filter(groupOwner -> userManager.isUserInGroup(uKey, groupOwner.getOwnerName()) && doesGroupExist(groupOwner.getDelegationGroup().getGroupName()))
                     .map(groupOwner -> groupOwner.getDelegationGroup().getGroupName())
                    .distinct()
                    .collect(Collectors.toList());
        }
        return delegatedGroupsForUser;
    }

    /**
     * Distinct owner group names taken from legacy rows, in no set order because they pass through
     * a HashSet.
     */
    public List<String> getAllOwnerGroups(){
        List<Delegation> delegationObjs = transactionTemplate.execute(new TransactionCallback<List<Delegation>>() {
            public List<Delegation> doInTransaction() {

                return Arrays.asList(activeObjects.find(Delegation.class, Query.select().where(" GROUP_KEY IS NOT NULL")));
            }
        });

        List<String> ownerGroups = delegationObjs.stream()
                 .map(delObj -> delObj.getGroupKey())
                .collect(Collectors.toList());
        ownerGroups = new ArrayList<String> (new HashSet<String>(ownerGroups));
        return ownerGroups;
    }

    /**
     * Same as getAllOwnerGroups but for user keys, and the query runs outside a transaction.
     */
    public List<String> getAllOwnerUsers(){
        List<Delegation> delegationObjs =
                Arrays.asList(activeObjects.find(Delegation.class, Query.select().where(" USER_KEY IS NOT NULL")));

        List<String> ownerUsers = delegationObjs.stream()
                                                .map(delObj -> delObj.getUserKey())
                                                .collect(Collectors.toList());
        ownerUsers = new ArrayList<String> (new HashSet<String>(ownerUsers));
        return ownerUsers;
    }

    /**
     * Largest number of owner groups on any one delegated group, or 0 when there are none;
     * example: A with 2 owner groups and B with 5 gives 5. Counts are keyed by group name.
     */
    public int getMaxOwnerGroups(){
        List<DelegationGroup> delegationObjs =
                Arrays.asList(activeObjects.find(DelegationGroup.class, Query.select().order("GROUP_NAME ASC")));

        Map<String, Integer> groupOwnerMap = new HashMap<String, Integer>();
        for (DelegationGroup del : delegationObjs){
            GroupOwner[] groupOwners = del.getGroupOwners();
            groupOwnerMap.put(del.getGroupName(), groupOwners != null ? groupOwners.length : 0);
        }

        // Only the counts are compared; the empty check matters because Collections.max throws on
        // an empty collection.
        Map.Entry<String, Integer> maxEntry = groupOwnerMap.isEmpty() ? null : Collections.max(groupOwnerMap.entrySet(), (e1, e2) -> e1.getValue().compareTo(e2.getValue()));
        return maxEntry!=null ? maxEntry.getValue() : 0;
    }

    /**
     * Same calculation as getMaxOwnerGroups, over user owners instead of owner groups.
     */
    public int getMaxOwnerUsers(){
        List<DelegationGroup> delegationObjs =
                Arrays.asList(activeObjects.find(DelegationGroup.class, Query.select().order("GROUP_NAME ASC")));

        Map<String, Integer> userOwnerMap = new HashMap<String, Integer>();
        for (DelegationGroup del : delegationObjs){
            UserOwner[] userOwners = del.getUserOwners();
            userOwnerMap.put(del.getGroupName(), userOwners != null ? userOwners.length : 0);
        }
        Map.Entry<String, Integer> maxEntry = userOwnerMap.isEmpty() ? null : Collections.max(userOwnerMap.entrySet(), (e1, e2) -> e1.getValue().compareTo(e2.getValue()));
        return maxEntry!=null ? maxEntry.getValue() : 0;
    }

    /**
     * Counts delegated groups with neither a user owner nor a group owner; favourite rows are not
     * owners, so a group with only favourites is counted.
     */
    public int getNoOfZeroOwnerGroups(){
        int count = 0;
        List<DelegationGroup> delegationObjs =
                Arrays.asList(activeObjects.find(DelegationGroup.class, Query.select().order("GROUP_NAME ASC")));

        for (DelegationGroup del : delegationObjs){
            GroupOwner[] groupOwners = del.getGroupOwners();
            UserOwner[] userOwners = del.getUserOwners();

            if ((userOwners != null && userOwners.length > 0) || (groupOwners != null && groupOwners.length > 0)){
                //do nothing
            } else {
                count++;
            }
        }

        return count;
    }

    /**
     * Tells whether the signed-in user may delegate at least one group, caching the answer per
     * user key until a write clears the cache; with no signed-in user it returns false and caches
     * nothing.
     */
    public boolean isActiveUserDelegate() {
        if(userManager.getRemoteUserKey() == null) {
            return false;
        }
        String userKey = userManager.getRemoteUserKey().getStringValue();

        Object obj = cacheManager.getCache("norsabex-groups-admin").get(userKey);

        // A cache hit returns without touching the database.
        if (obj != null){
            return ((Boolean)obj).booleanValue();
        }

        if(userKey == null)
            return false;

        boolean shouldShow = false;

        // Any group from getGroupDelegation, direct or through an owner group, makes the user a
        // delegate; both true and false are cached.
        if(!getGroupDelegation(userKey).isEmpty())
        {
            shouldShow = true;
        }

        cacheManager.getCache("norsabex-groups-admin").put(userKey, shouldShow);
        return shouldShow;
    }

    /**
     * Fills in missing group objects from the old group name and deletes delegations whose group no longer exists
     *
     * @param delegations
     * @return the delegations whose group still exists
     */
    private List<Delegation> updateGroups(List<Delegation> delegations){

        // first update old data to be sure...
        for (Delegation delegation: delegations){

            // Legacy rows with a null or empty GROUP_OBJ take it from the group name field and are
            // saved at once, outside a transaction, so the existence check below sees the filled
            // value.
            if (delegation.getGroupObj() == null || delegation.getGroupObj().isEmpty()){
                delegation.setGroupObj(delegation.getGroupName());
                delegation.save();
            }
        }

        // now remove the delegations of groups that no longer exist
        List<Delegation> returnList = new ArrayList<Delegation>();

        for (final Delegation delegation: delegations) {

            // A row whose group is gone from the user directory is deleted in its own transaction
            // and left out of the result, clearing the cache on each such deletion; kept rows stay
            // in input order.
            if (doesGroupExist(delegation.getGroupObj())){
                logger.debug("Allowing " + delegation.getGroupObj());
                returnList.add(delegation);
            }
            else
            {
                logger.debug("Deleting " + delegation.getGroupObj());

                cacheManager.getCache("norsabex-groups-admin").removeAll();

                transactionTemplate.execute(new TransactionCallback<Object>() {

                    public Object doInTransaction() {

                        activeObjects.delete(delegation);

                        return null;
                    }

                });
            }
        }
        return returnList;
    }

    /**
     * Asks the user manager for up to 200 names starting with the given name and accepts one equal
     * to it ignoring case; for "dev", a result list of only "dev-team" gives false, while one
     * holding "Dev" gives true.
     */
    public boolean doesGroupExist(String groupName)
    {
        logger.debug("Verifying " + groupName);

        Iterable<String> groups = userManager.findGroupNamesByPrefix(groupName, 0, 200);

        for (String candidateGroup : groups)
        {
            logger.debug(" Checking " + candidateGroup +" " + candidateGroup.equalsIgnoreCase(groupName));
            if (candidateGroup.equalsIgnoreCase(groupName))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Makes a user a direct owner of a delegated group; nothing happens when the group is not
     * delegated or the user already has a row on it, and only an actual addition clears the cache.
     * The group row found here is reused inside the transaction.
     */
    public void addUserOwner(final String delegatedGroup, final String userKey) {
        final List<DelegationGroup> delegationGroups = Arrays.asList(activeObjects.find(DelegationGroup.class,
                Query.select().where("GROUP_NAME = ?", delegatedGroup)));

        if(delegationGroups.size() > 0) {
            UserOwner[] items = activeObjects.find(UserOwner.class, Query.select().where(" OWNER_KEY = ? AND DELEGATION_GROUP_ID = ? ", userKey, delegationGroups.get(0).getID()));
            if (items.length > 0){
                // do nothing
                return;
            }
        } else {
            return;
        }

        cacheManager.getCache("norsabex-groups-admin").removeAll();

        transactionTemplate.execute(new TransactionCallback<Object>() {

            public Object doInTransaction() {
                if (!delegationGroups.isEmpty()) {


                    // add the user as owner of the delegation group
                    UserOwner userOwner = activeObjects.create(UserOwner.class);
                    userOwner.setOwnerKey(userKey);
                    userOwner.setDelegationGroup(delegationGroups.get(0));
                    userOwner.save();
                }

                return null;
            }

        });
    }

    /**
     * Makes a group an owner of a delegated group unless hasGroupDelegation already finds that
     * pair; the delegated group is looked up again in the transaction, and if it is absent nothing
     * is created, though the cache was cleared.
     */
    public void addGroupOwner(final String delegatedGroup, final String groupName) {
        if (hasGroupDelegation(delegatedGroup, null, groupName)){
            // do nothing
            return;
        }
        cacheManager.getCache("norsabex-groups-admin").removeAll();

        transactionTemplate.execute(new TransactionCallback<Object>()
        {

            public Object doInTransaction()
            {
                List<DelegationGroup> delegationGroups = Arrays.asList(activeObjects.find(DelegationGroup.class,
                        Query.select().where("GROUP_NAME = ?", delegatedGroup)));

                if (!delegationGroups.isEmpty())
                {
                    // add the group as owner of the delegation group
                    GroupOwner groupOwner = activeObjects.create(GroupOwner.class);
                    groupOwner.setOwnerName(groupName);
                    // A lower-cased copy of the owner name is stored next to it, as is done for
                    // delegated group names.
                    groupOwner.setLowerOwnerName(groupName.toLowerCase());
                    groupOwner.setDelegationGroup(delegationGroups.get(0));
                    groupOwner.save();
                }

                return null;
            }

        });

    }

    /**
     * Deletes the user's direct owner row only when hasGroupDelegation reports the user as owner;
     * if that ownership comes only through an owner group, the delete matches no row.
     */
    public void removeUserOwner(final String delegatedGroup, final String userKey) {
        if (hasGroupDelegation(delegatedGroup, userKey, null)){
            cacheManager.getCache("norsabex-groups-admin").removeAll();

            transactionTemplate.execute(new TransactionCallback<Object>() {
                public Object doInTransaction() {
                    // The hasGroupDelegation check above has found a row with this name, which
                    // reading element 0 relies on.
                    DelegationGroup[] delegationGroups = activeObjects.find(DelegationGroup.class, Query.select()
                            .where("GROUP_NAME = ?", delegatedGroup));
                    activeObjects.delete(activeObjects.find(UserOwner.class, Query.select().where(" OWNER_KEY = ? AND DELEGATION_GROUP_ID = ? ", userKey, delegationGroups[0].getID())));

                    return null;
                }
            });
        }
    }

    /**
     * Removes the user as direct owner of every delegated group; owner-group membership and
     * favourites stay as they are.
     */
    public void removeUserOwnerInBulk(final String userKey) {
        cacheManager.getCache("norsabex-groups-admin").removeAll();

        transactionTemplate.execute(new TransactionCallback<Object>() {
            public Object doInTransaction() {
                activeObjects.delete(activeObjects.find(UserOwner.class, Query.select().where(" OWNER_KEY = ? ", userKey)));

                return null;
            }

        });
    }

    /**
     * Mirror of removeUserOwner for an owner group; it runs only when a GroupOwner row with this
     * exact name exists on the group.
     */
    public void removeGroupOwner(final String delegatedGroup, final String groupName) {
        if (hasGroupDelegation(delegatedGroup, null, groupName)){
            cacheManager.getCache("norsabex-groups-admin").removeAll();

            transactionTemplate.execute(new TransactionCallback<Object>() {

                public Object doInTransaction() {
                    DelegationGroup[] delegationGroups = activeObjects.find(DelegationGroup.class, Query.select()
                            .where("GROUP_NAME = ?", delegatedGroup));
                    activeObjects.delete(activeObjects.find(GroupOwner.class, Query.select().where(" OWNER_NAME = ? AND DELEGATION_GROUP_ID = ? ", groupName, delegationGroups[0].getID())));

                    return null;
                }
            });
        }
    }

    /**
     * Removes this owner group from every delegated group at once.
     */
    public void removeGroupOwnerInBulk(final String groupName) {
        cacheManager.getCache("norsabex-groups-admin").removeAll();

        transactionTemplate.execute(new TransactionCallback<Object>() {
            public Object doInTransaction() {
                activeObjects.delete(activeObjects.find(GroupOwner.class, Query.select().where(" OWNER_NAME = ? ", groupName)));

                return null;
            }
        });
    }

    /**
     * Pages start at 1: page p skips (p - 1) full pages of rows sorted by name, so page 1 starts
     * at offset 0 and page 3 starts after two pages.
     */
    public List<DelegationGroup> getPaginatedDelegatedGroups(int page) {
        return Arrays.asList(activeObjects.find(DelegationGroup.class, Query.select().order("GROUP_NAME ASC").offset((page - 1) * Constants.ADMIN_PAGE_SIZE).limit(Constants.ADMIN_PAGE_SIZE)));
    }

    /**
     * Counts by loading every row rather than by a count query.
     */
    public int getDelegationGroupCount() {
        return activeObjects.find(DelegationGroup.class).length;
    }

    /**
     * Counts rows whose lower-cased name contains the lower-cased term, the same filter
     * getPaginatedFilteredDelegatedGroups pages through; an empty term matches every row.
     */
    public int getfilteredDelegatedGroupsSize(String searchTerm) {
        return Arrays.asList(activeObjects.find(DelegationGroup.class,
                Query.select().where("LOWER_GROUP_NAME LIKE ? ", "%" + searchTerm.toLowerCase() + "%"))).size();
    }

    /**
     * Filters on the stored lower-case name but sorts by the original name, with the same 1-based
     * paging as getPaginatedDelegatedGroups.
     */
    public List<DelegationGroup> getPaginatedFilteredDelegatedGroups(String searchTerm, int page) {
        return Arrays.asList(activeObjects.find(DelegationGroup.class, Query.select().where("LOWER_GROUP_NAME LIKE ? ", "%" + searchTerm.toLowerCase() + "%")
                .order("GROUP_NAME ASC").offset((page - 1) * Constants.ADMIN_PAGE_SIZE).limit(Constants.ADMIN_PAGE_SIZE)));
    }

    /**
     * Names of all delegated groups sorted by name; unlike getAllDelegatedGroups, nothing is
     * checked against the user directory.
     */
    public List<String> getAllDelegatedGroupNames() {
        List<String> groupNamesList = new ArrayList<String>();

        List<DelegationGroup> groups = Arrays.asList(activeObjects.find(DelegationGroup.class,
                Query.select().order("GROUP_NAME ASC")));

        for (DelegationGroup group : groups ) {
            groupNamesList.add(group.getGroupName());
        }
        return groupNamesList;
    }

    /**
     * Same rows as getAllDelegatedGroupNames, returned as objects and read inside a transaction.
     */
    public List<DelegationGroup> getAllDelegatedGroupObjs() {
        return transactionTemplate.execute(new TransactionCallback<List<DelegationGroup>>() {
            public List<DelegationGroup> doInTransaction() {
                return Arrays.asList(activeObjects.find(DelegationGroup.class, Query.select().order("GROUP_NAME ASC")));
            }
        });

    }

    /**
     * Distinct user keys marked as favourites on the named group, across every row with that name;
     * any exception is logged and whatever was gathered so far is returned, possibly empty.
     */
    public List<String> getFavoriteGroupUsers(String groupName)
    {
        List<String> users = new ArrayList<String>();
        try
        {
            DelegationGroup[] delGroups = getDelegatedGroup(groupName);
            for (DelegationGroup delGroup : delGroups)
            {
                FavoriteUserOwner[] favOwners = delGroup.getFavoriteUserOwners();
                for (FavoriteUserOwner favUser : favOwners)
                {
                    users.add(favUser.getOwnerKey());
                }
            }
            
            users = new ArrayList<String>(new HashSet<String>(users));
        } catch (Exception e)
        {
            logger.error(e.getLocalizedMessage());
        }
        return users;

    }

    /**
     * Adds a favourite row unless the group is not delegated or this user already has a favourite
     * on it.
     */
    public void addFavoriteUserGroup(final String delegatedGroup, final String userKey) {
        final List<DelegationGroup> delegationGroups = Arrays.asList(activeObjects.find(DelegationGroup.class,
                Query.select().where("GROUP_NAME = ?", delegatedGroup)));

        if (delegationGroups.isEmpty())
        {
            return;
        }

        FavoriteUserOwner[] items = activeObjects.find(FavoriteUserOwner.class, Query.select().where(" OWNER_KEY = ? AND DELEGATION_GROUP_ID = ? ", userKey, delegationGroups.get(0).getID()));
        if (items.length > 0){
            // do nothing
            return;
        }

        transactionTemplate.execute(new TransactionCallback<Object>() {

            public Object doInTransaction() {
                if (!delegationGroups.isEmpty()) {

                    // add the user as favorite of the delegation group
                    FavoriteUserOwner favUserOwner = activeObjects.create(FavoriteUserOwner.class);
                    favUserOwner.setOwnerKey(userKey);
                    favUserOwner.setDelegationGroup(delegationGroups.get(0));
                    favUserOwner.save();
                }

                return null;
            }

        });
    }

    /**
     * Deletes the user's favourite on the group only when hasGroupDelegation reports the user as
     * its owner, directly or through an owner group; for a non-owner the favourite stays.
     */
    public void removeFavoriteUserGroup(final String delegatedGroup, final String userKey) {
        if (hasGroupDelegation(delegatedGroup, userKey, null)){
            cacheManager.getCache("norsabex-groups-admin").removeAll();

            transactionTemplate.execute(new TransactionCallback<Object>() {
                public Object doInTransaction() {
                    DelegationGroup[] delegationGroups = activeObjects.find(DelegationGroup.class, Query.select()
                            .where("GROUP_NAME = ?", delegatedGroup));
                    activeObjects.delete(activeObjects.find(FavoriteUserOwner.class, Query.select().where(" OWNER_KEY = ? AND DELEGATION_GROUP_ID = ? ", userKey, delegationGroups[0].getID())));

                    return null;
                }
            });
        }
    }


    /**
     * Creates the preference row on first use, otherwise overwrites the first row found for the
     * key; the lookup runs before the transaction opens.
     */
    public void setAsPreferredViewForUser(final String setView, final String userKey)
    {

        final List<UserPreference> userPreference = Arrays.asList(activeObjects.find(UserPreference.class,
                Query.select().where("USER_KEY = ?", userKey)));


        transactionTemplate.execute(new TransactionCallback<Object>()
        {

            public Object doInTransaction()
            {
                UserPreference userPref;
                if (userPreference.isEmpty())
                {
                    userPref = activeObjects.create(UserPreference.class);
                }
                else
                {
                    userPref = userPreference.get(0);
                }

                userPref.setUserKey(userKey);
                userPref.setDefaultView(setView);
                userPref.save();

                return null;
            }

        });

    }

    /**
     * Falls back to the MYGROUPS_DEFAULT_VIEW constant when the user has saved no view.
     */
    public String getPreferredViewForUser(final String userKey)
    {

        final List<UserPreference> userPreference = Arrays.asList(activeObjects.find(UserPreference.class,
                Query.select().where("USER_KEY = ?", userKey)));

        return !userPreference.isEmpty() ? userPreference.get(0).getDefaultView() : Constants.MYGROUPS_DEFAULT_VIEW;
    }


    /**
     * Lists directory groups that are not yet delegated, minus the names in the global
     * excluded-groups setting. Names are removed by exact match after a plain comma split, so with
     * "a, b" stored, group "b" stays listed.
     */
    @Override
    public List<String> getAllGroups()
    {
        List<String> groups = getGroups();

        String excludedGroupsFromDelegation =
                (String) pluginSettingsFactory.createGlobalSettings()
                        .get("norsabex.delegated.group.global.configuration.excludeGroups");

        // An absent setting leaves the list unchanged.
        if (excludedGroupsFromDelegation != null)
        {


            String [] groupArr = excludedGroupsFromDelegation.split(",");

            for (String group : groupArr){
                groups.remove(group);
            }

        }

        return groups;
    }

    /**
     * Fetches up to 100000 names from findGroupNamesByPrefix with an empty prefix and keeps each
     * one with no DelegationGroup row of the same exact name, at one query per group.
     */
    private List<String> getGroups()
    {

        List<String> groups = new ArrayList<String>();

        Iterable<String> groupList = userManager.findGroupNamesByPrefix("", 0, 100000);

        for (String groupName : groupList)
        {
            DelegationGroup[] group = getDelegatedGroup(groupName);
            if (group.length == 0)
                groups.add(groupName);
        }

        return groups;
    }


}
