/*
 * Active Objects entity that links an owner user key, capped at 450 characters, to one
 * DelegationGroup, which lists these through getUserOwners.
 */
package com.norsabex.groupadmin.ao;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;

public interface UserOwner extends Entity {

    @StringLength(450)
    public String getOwnerKey();

    public void setOwnerKey(String ownerKey);

    public DelegationGroup getDelegationGroup();

    public void setDelegationGroup(DelegationGroup delegationGroup);
}
