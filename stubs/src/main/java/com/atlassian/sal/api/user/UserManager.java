package com.atlassian.sal.api.user;

/** Stand-in for the host's SAL API (Jira/Confluence provide the real one): the logged-in user, user look-ups and group checks. */
public interface UserManager {
    /** The key of the user logged in on this request, or null. */
    UserKey getRemoteUserKey();

    /** The user logged in on this request, or null. */
    UserProfile getRemoteUser();

    /** The user with this user name, or null. */
    UserProfile getUserProfile(String username);

    /** The user with this key, or null. */
    UserProfile getUserProfile(UserKey userKey);

    /** True when the user belongs, directly or through nested groups, to the host's administrators group. */
    boolean isAdmin(UserKey userKey);

    /** True when the user belongs to the group, directly or through nested groups. */
    boolean isUserInGroup(UserKey userKey, String group);

    /** Names of the groups starting with the prefix (ignoring case), sorted, from startIndex, at most maxResults of them. */
    Iterable<String> findGroupNamesByPrefix(String prefix, int startIndex, int maxResults);
}
