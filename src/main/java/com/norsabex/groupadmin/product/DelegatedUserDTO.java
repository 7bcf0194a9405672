/*
 * Wraps a list of DelegatedUser records with a flag telling whether the looked-up user exists, for
 * JSON output. Both fields stay null until set, and the Boolean flag allows a third "unknown"
 * state.
 */
package com.norsabex.groupadmin.product;

import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize
public class DelegatedUserDTO {
    public List<DelegatedUser> delegatedUsers;
    public Boolean isUserExists;

    public List<DelegatedUser> getDelegatedUsers() {
        return delegatedUsers;
    }

    public void setDelegatedUsers(List<DelegatedUser> delegatedUsers) {
        this.delegatedUsers = delegatedUsers;
    }

    public Boolean getIsUserExists() {
        return isUserExists;
    }

    public void setIsUserExists(Boolean isUserExists) {
        this.isUserExists = isUserExists;
    }
}
