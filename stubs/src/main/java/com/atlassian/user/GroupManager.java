package com.atlassian.user;

import com.atlassian.user.search.page.Pager;

/** Stand-in for the host's atlassian-user API (Confluence provides the real one): groups and their members. */
public interface GroupManager {
    /** The group with this name (ignoring case), or null. */
    Group getGroup(String groupName) throws EntityException;

    /** User names of the members, direct and through nested groups, sorted. */
    Pager<String> getMemberNames(Group group) throws EntityException;
}
