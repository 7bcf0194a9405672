/*
 * Jackson-serialized row describing one group: its name, member count, favourite and new markers,
 * and the application it belongs to. Values are only copied in and out through plain getters and
 * setters.
 */
package com.norsabex.groupadmin.rest;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize
@SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
public class MyGroupEntity {

    public String groupName;
    // Boxed Integer and Boolean fields start as null rather than 0 or false, so a value that is
    // never set stays distinguishable from an explicit zero or false.
    public Integer userCount;
    public Boolean isFavorite;
    public Boolean isNew;
    public String appName;

    public String getGroupName()
    {
        return groupName;
    }

    public void setGroupName(String groupName)
    {
        this.groupName = groupName;
    }


    public Integer getUserCount()
    {
        return userCount;
    }

    public void setUserCount(Integer userCount)
    {
        this.userCount = userCount;
    }

    public Boolean getIsFavorite()
    {
        return isFavorite;
    }

    public void setIsFavorite(Boolean isFavorite)
    {
        this.isFavorite = isFavorite;
    }

    public Boolean getIsNew()
    {
        return isNew;
    }

    public void setIsNew(Boolean isNew)
    {
        this.isNew = isNew;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }


}
