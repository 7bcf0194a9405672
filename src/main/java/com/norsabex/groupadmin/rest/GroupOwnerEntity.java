/*
 * Jackson-serialized holder that pairs a group name with its owner users and a flag saying whether
 * the group exists. Every field is public and can also be reached through getters and setters.
 */
package com.norsabex.groupadmin.rest;

import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize
@SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
public class GroupOwnerEntity
{

    public String group;
    public List<UserEntity> owners;
    public boolean isGroupExist;
    public String getGroup()
    {
        return group;
    }

    public void setGroup(String group)
    {
        this.group = group;
    }

    public List<UserEntity> getOwners()
    {
        return owners;
    }

    public void setOwners(List<UserEntity> owners)
    {
        this.owners = owners;
    }
    // Appends to whatever list was assigned through setOwners or the public field. Nothing here
    // creates the list, so calling this before one is assigned throws NullPointerException.
    public void addOwner(UserEntity userEntity){
        owners.add(userEntity);
    }

    public boolean isGroupExist() {
        return isGroupExist;
    }

    public void setGroupExist(boolean groupExist) {
        isGroupExist = groupExist;
    }

}
