/*
 * Active Objects entity for one delegation row: a group object string capped at 450 characters, a
 * group name of unlimited length (-1), a user key and a group key.
 */
package com.norsabex.groupadmin.ao;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;

public interface Delegation extends Entity {
    @StringLength(value = 450)
    public String getGroupObj();

    public void setGroupObj(String groupObj);

    @StringLength(value = -1)
    public String getGroupName();

    public void setGroupName(String groupName);

    public String getUserKey();

    public void setUserKey(String userKey);

    public String getGroupKey();

    public void setGroupKey(String groupKey);
}
