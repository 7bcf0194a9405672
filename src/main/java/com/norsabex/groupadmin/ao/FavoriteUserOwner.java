/*
 * Active Objects entity that marks a user key, capped at 450 characters, as a favorite owner of
 * one DelegationGroup, which lists these through getFavoriteUserOwners.
 */
package com.norsabex.groupadmin.ao;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;

public interface FavoriteUserOwner extends Entity{
    @StringLength(450)
    public String getOwnerKey();

    public void setOwnerKey(String ownerKey);

    public DelegationGroup getDelegationGroup();

    public void setDelegationGroup(DelegationGroup delegationGroup);
}
