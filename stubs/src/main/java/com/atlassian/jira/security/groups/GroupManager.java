package com.atlassian.jira.security.groups;

import java.util.Collection;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.jira.user.ApplicationUser;

/** Stand-in for the host's Jira API (Jira provides the real one): Jira's groups and their members. */
public interface GroupManager {
    /** The group with this name (ignoring case), or null. */
    Group getGroup(String groupName);

    /** Members, direct and through nested groups; empty for a null group. */
    Collection<ApplicationUser> getUsersInGroup(Group group);

    /** Direct members only; empty for a null group. */
    Collection<ApplicationUser> getDirectUsersInGroup(Group group);

    /** Names of the members, direct and through nested groups. */
    Collection<String> getUserNamesInGroup(String groupName);

    void addUserToGroup(ApplicationUser user, Group group)
            throws GroupNotFoundException, UserNotFoundException, OperationNotPermittedException, OperationFailedException;
}
