/*
 * Active Objects entity that pairs a user key, capped at 450 characters, with that user's default
 * view string.
 */
package com.norsabex.groupadmin.ao;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;

public interface UserPreference extends Entity {
    @StringLength(450)
    public String getUserKey();

    public void setUserKey(String userKey);

    public String getDefaultView();

    public void setDefaultView(String view);
}
