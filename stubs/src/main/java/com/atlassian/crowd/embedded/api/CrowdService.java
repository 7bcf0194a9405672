package com.atlassian.crowd.embedded.api;

import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.UserNotFoundException;

/** Stand-in for the host's Crowd embedded API (Jira/Confluence provide the real one): users, groups and memberships. */
public interface CrowdService {
    <T> Iterable<T> search(Query<T> query);

    /** The user with this name (ignoring case), or null. */
    User getUser(String name);

    /** The group with this name (ignoring case), or null. */
    Group getGroup(String name);

    boolean addUserToGroup(User user, Group group)
            throws GroupNotFoundException, UserNotFoundException, OperationNotPermittedException, OperationFailedException;

    boolean removeUserFromGroup(User user, Group group)
            throws GroupNotFoundException, UserNotFoundException, OperationNotPermittedException, OperationFailedException;
}
