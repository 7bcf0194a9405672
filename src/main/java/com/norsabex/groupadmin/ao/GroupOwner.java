/*
 * Active Objects entity that links an owning group to one DelegationGroup by name and lower name,
 * each capped at 450 characters; the parent lists these through getGroupOwners.
 */
package com.norsabex.groupadmin.ao;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;

public interface GroupOwner extends Entity {
    @StringLength(450)
    public String getOwnerName();

    public void setOwnerName(String ownerName);

    @StringLength(450)
    public String getLowerOwnerName();

    public void setLowerOwnerName(String lowerOwnerName);

    public DelegationGroup getDelegationGroup();

    public void setDelegationGroup(DelegationGroup delegationGroup);
}
