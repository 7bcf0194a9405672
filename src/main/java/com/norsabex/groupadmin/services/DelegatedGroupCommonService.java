/*
 * Shared group helpers: page-window arithmetic for a pager, cached and paged lookups of a group's
 * members, and search-term filtering of those members.
 */
package com.norsabex.groupadmin.services;

import com.atlassian.cache.Cache;
import com.atlassian.crowd.embedded.api.User;
import com.norsabex.groupadmin.product.DelegatedUser;
import com.norsabex.groupadmin.rest.PagerEntity;

import java.util.List;

public interface DelegatedGroupCommonService
{


    int getPagePosition(Integer startPage,Integer page, Integer endPage);

    PagerEntity positionThePager(int startPage,int page,int endPage,int totalItems,int pageSize);

    List<DelegatedUser> filterUsersInGroup(String group, String searchTerm);

    Cache<String, List<User>> getUserCache();

    List<DelegatedUser> getUsersInGroup(final String group, int page);
}
