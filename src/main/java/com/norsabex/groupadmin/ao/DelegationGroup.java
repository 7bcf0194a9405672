/*
 * Active Objects entity for a delegated group, with a group name and a lower group name, each
 * capped at 450 characters, and its owner records.
 */
package com.norsabex.groupadmin.ao;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.StringLength;

public interface DelegationGroup extends Entity {

    @StringLength(450)
    public String getGroupName();

    public void setGroupName(String groupName);

    @StringLength(450)
    public String getLowerGroupName();

    public void setLowerGroupName(String lowerGroupName);

    /**
     * Active Objects fills these three arrays from the UserOwner, GroupOwner and FavoriteUserOwner
     * rows whose getDelegationGroup refers back to this group.
     */
    @OneToMany
    public UserOwner[] getUserOwners();

    @OneToMany
    public GroupOwner[] getGroupOwners();

    // so that we know who are the favorites
    @OneToMany
    public FavoriteUserOwner[] getFavoriteUserOwners();
}
