package com.norsabex.groupadmin.rest;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize
@SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
public class UserEntity
{
    // An owner of a delegated group: a user by key, or a group by name with its member count.
    public String key;
    public String displayName;
    public Boolean isGroup;
    public Integer count;

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public Boolean getIsGroup()
    {
        return isGroup;
    }

    public void setIsGroup(Boolean isGroup)
    {
        this.isGroup = isGroup;
    }

    public Integer getCount()
    {
        return count;
    }

    public void setCount(Integer count)
    {
        this.count = count;
    }
}
