package com.atlassian.confluence.user;

import java.util.List;

import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.user.Group;
import com.atlassian.user.User;
import com.atlassian.user.search.page.Pager;

/** Stand-in for the host's Confluence API (Confluence provides the real one): Confluence's users and groups. */
public interface UserAccessor {
    /** All groups, sorted by name. */
    List<Group> getGroupsAsList();

    /** The group with this name (ignoring case), or null. */
    Group getGroup(String groupName);

    /** The user with this name (ignoring case), or null. */
    ConfluenceUser getUserByName(String userName);

    /** The user with this name (ignoring case), or null. */
    ConfluenceUser getUser(String userName);

    boolean exists(String userName);

    /** True when the user with this name exists and is deactivated. */
    boolean isDeactivated(String userName);

    ProfilePictureInfo getUserProfilePicture(User user);

    /** User names of the members, direct and through nested groups, sorted; empty for a null group. */
    Pager<String> getMemberNames(Group group);

    List<String> getMemberNamesAsList(Group group);
}
