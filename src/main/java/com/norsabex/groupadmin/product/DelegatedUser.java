/*
 * Carries one user's identity and display flags for JSON responses: key, names, email, whether the
 * entry may be removed, whether its directory is read-only, the avatar URI, and the nested-group,
 * Jira and active markers. The constructors fill growing subsets of these fields. Fields a
 * constructor omits keep their defaults: userAvatar null, isFromNestedGroup and isJiraUser false,
 * isActive true.
 */
package com.norsabex.groupadmin.product;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize
public class DelegatedUser {
    /**
     * The fields are public as well as exposed through accessors. userKey and isReadOnly have no
     * getter and isJiraUser has no accessor, so these reach JSON only through the public fields.
     */
    public String userKey;
    public String displayName;
    public String email;
    public String name;
    /**
     * In getUsersInGroup this is false for the calling user's own entry; the convert methods
     * always set it true.
     */
    public boolean canRemove;
    public boolean isReadOnly;
    public String userAvatar;
    public boolean isFromNestedGroup = false;
    public boolean isJiraUser = false;
    public boolean isActive = true;

    /**
     * Sets isReadOnly to false explicitly, so users built this way never show as read-only.
     */
    public DelegatedUser(String userKey, String displayName, String name, String email, boolean canRemove) {
        this.userKey = userKey;
        this.displayName = displayName;
        this.name = name;
        this.email = email;
        this.canRemove = canRemove;
        this.isReadOnly = false;
    }

    public DelegatedUser(
            String userKey, String displayName, String name, String email, boolean canRemove, boolean isReadOnly
    ) {
        this.userKey = userKey;
        this.displayName = displayName;
        this.name = name;
        this.email = email;
        this.canRemove = canRemove;
        this.isReadOnly = isReadOnly;
    }

    /**
     * The only constructor that sets isActive; isFromNestedGroup and isJiraUser stay false.
     */
    public DelegatedUser(
            String userKey,
            String displayName,
            String name,
            String email,
            boolean canRemove,
            boolean isReadOnly,
            String userAvatar,
            boolean isActive
    ) {
        this.userKey = userKey;
        this.displayName = displayName;
        this.name = name;
        this.email = email;
        this.canRemove = canRemove;
        this.isReadOnly = isReadOnly;
        this.userAvatar = userAvatar;
        this.isActive = isActive;
    }

    /**
     * isActive keeps its default true, which suits getUsersInGroup because it only builds entries
     * for non-deactivated users.
     */
    public DelegatedUser(
            String userKey,
            String displayName,
            String name,
            String email,
            boolean canRemove,
            boolean isReadOnly,
            String userAvatar,
            boolean isFromNestedGroup,
            boolean isJiraUser
    ) {
        this.userKey = userKey;
        this.displayName = displayName;
        this.name = name;
        this.email = email;
        this.canRemove = canRemove;
        this.isReadOnly = isReadOnly;
        this.userAvatar = userAvatar;
        this.isFromNestedGroup = isFromNestedGroup;
        this.isJiraUser = isJiraUser;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isCanRemove() {
        return canRemove;
    }

    public void setCanRemove(boolean canRemove) {
        this.canRemove = canRemove;
    }

    public boolean isFromNestedGroup() {
        return isFromNestedGroup;
    }

    /**
     * The setter is named setFromNestedGroup while the field is isFromNestedGroup, so bean-style
     * access sees the property as fromNestedGroup.
     */
    public void setFromNestedGroup(boolean isFromNestedGroup) {
        this.isFromNestedGroup = isFromNestedGroup;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }

    public String getUserAvatar() {
        return userAvatar;
    }

    public void setUserAvatar(String userAvatar) {
        this.userAvatar = userAvatar;
    }
}
