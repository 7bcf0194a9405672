/*
 * Shared group-member service. It keeps a per-group cache of full member lists loaded from Crowd,
 * serves paged lookups straight from Crowd, filters cached members by a search term, and computes
 * a sliding five-page window for a pager. Both lookup paths end in convert, which builds a
 * DelegatedUser from the user's profile key, the product service and the permissions of the user's
 * directory. positionThePager first asks getPagePosition where the current page sits in the
 * visible window, then shifts the window.
 */
package com.norsabex.groupadmin.services;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.api.Query;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.google.common.collect.Lists;
import com.norsabex.groupadmin.Constants;
import com.norsabex.groupadmin.product.DelegatedUser;
import com.norsabex.groupadmin.product.ProductService;
import com.norsabex.groupadmin.rest.PagerEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * This service provides some common functionality across both JIRA and Conf, such as caching group data.
 *
 */

public class DelegatedGroupCommonServiceImpl implements DelegatedGroupCommonService
{

    /**
     * Keyed by group name, each entry holding every member of that group. Missing entries are
     * filled by ListUserCacheLoader, and an entry expires after Constants.USER_CACHE_TIME minutes
     * without access.
     */
    private final Cache<String, List<User>> userCache;

    private final CacheManager cacheManager;
    private final ProductService productService;
    private final CrowdService crowdService;
    private final UserManager userManager;
    private final CrowdDirectoryService crowdDirectoryService;


    public DelegatedGroupCommonServiceImpl(CacheManager cacheManager, ProductService productService, CrowdService crowdService, UserManager userManager, CrowdDirectoryService crowdDirectoryService)
    {
        this.cacheManager = cacheManager;
        this.productService = productService;
        this.crowdService = crowdService;
        this.userManager = userManager;
        this.crowdDirectoryService = crowdDirectoryService;
        // The cache name comes from this class's name, so it is the same for every instance of the
        // service.
        userCache = cacheManager.getCache(DelegatedGroupCommonServiceImpl.class.getName() + ".cache", new ListUserCacheLoader(), new CacheSettingsBuilder()
                .expireAfterAccess(Constants.USER_CACHE_TIME, TimeUnit.MINUTES)
                .build());
    }


    /**
     * Classifies the page against the window by summing startPage..endPage and dividing by 5,
     * which gives the middle page only when the window spans five pages. Example: window 3..7 sums
     * to 25, so the middle is 5; page 7 returns 2, 6 returns 1, 5 returns 0, 4 returns -1 and 3
     * returns -2. A null argument throws on unboxing.
     */
    @Override
    public int getPagePosition(Integer startPage, Integer page, Integer endPage)
    {
        int sum = 0;
        int middleNo;
        for (int i=startPage;i <= endPage; i++) {
            sum += i;
        }
        middleNo = sum/5;
        if(page == middleNo){
            return 0;
        }
        if(page > middleNo && (page.equals(endPage))){
            return 2;
        }
        if(page > middleNo && (page < endPage)){
            return 1;
        }

        if(page < middleNo && (page.equals(startPage))){
            return -2;
        }
        if(page < middleNo && (page > startPage)){
            return -1;
        }
        return 0;
    }



    /**
     * Ceiling division gives the page count, e.g. 23 items with pageSize 10 gives 3 pages. An
     * endPage of -1 marks the first request and yields window 1..min(5, totalPages). pageSize must
     * be positive for the count to make sense.
     */
    @Override
    public PagerEntity positionThePager(int startPage, int page, int endPage, int totalItems, int pageSize)
    {

        int totalPages = (int) Math.ceil((float)totalItems/pageSize);
        PagerEntity pager = new PagerEntity();
        pager.setTotalSize(totalItems);
        pager.setPage(page);

        if(endPage == -1) {
            endPage = (totalPages) >= 5 ? 5 : (totalPages);
            pager.setStartPage(1);
            pager.setEndPage(endPage);
            return pager;
        }

        int position = getPagePosition(startPage,page,endPage);

        // The first and last pages keep the window where it is, whatever their position in it.
        if(position == 0 || page == 1 || page == totalPages) {
            pager.setStartPage(startPage);
            pager.setEndPage(endPage);
        }else if(position == -1) {
            // Page 2 keeps the window, since it already starts at 1; e.g. window 1..5 at page 2
            // stays 1..5, while page 4 in window 3..7 moves it to 2..6.
            if((page-1)==1) {
                pager.setStartPage(startPage);
                pager.setEndPage(endPage);
            }else {
                pager.setStartPage(startPage-1);
                pager.setEndPage(endPage-1);
            }
        }else if(position == -2) {
            // The page is the window start. Page 2 shifts by only one so the window begins at 1,
            // e.g. 2..6 becomes 1..5; otherwise it shifts back by two.
            if((page-1)==1){
                pager.setStartPage(startPage - 1);
                pager.setEndPage(endPage - 1);
            }else {
                pager.setStartPage(startPage - 2);
                pager.setEndPage(endPage - 2);
            }
        }else if(position == 1) {
            // If the next page is the last one, the window stays put; otherwise it moves forward
            // by one, e.g. window 3..7 with 9 pages at page 6 becomes 4..8.
            if((page+1) == totalPages) {
                pager.setStartPage(startPage);
                pager.setEndPage(endPage);
            }else {
                pager.setStartPage(startPage + 1);
                pager.setEndPage(endPage + 1);
            }
        }else if(position == 2) {
            // The page is the window end. A shift of one when the next page is last makes the
            // window end on it, e.g. 3..7 with 8 pages at page 7 becomes 4..8; otherwise it shifts
            // by two.
            if((page+1)==totalPages){
                pager.setStartPage(startPage+1);
                pager.setEndPage(endPage+1);
            }else {
                pager.setStartPage(startPage + 2);
                pager.setEndPage(endPage + 2);
            }
        }else{
            pager.setStartPage(startPage);
            pager.setEndPage(endPage);
        }

        return pager;
    }

    /**
     * Reads the whole member list from the cache, loading it on a miss, and keeps users whose
     * username, display name or email contains the term, ignoring case. An empty term matches
     * every non-null user, and a null term throws. Each match goes through convert, so it costs a
     * profile, product and directory lookup.
     */
    @Override
    public List<DelegatedUser> filterUsersInGroup(String groupName, String searchTerm) {
        List<User> users = userCache.get(groupName);
        return users.stream().filter( user ->  user !=null && (user.getName().toLowerCase().contains(searchTerm.toLowerCase()) || user.getDisplayName().toLowerCase().contains(searchTerm.toLowerCase())
        ||  user.getEmailAddress().toLowerCase().contains(searchTerm.toLowerCase()))).map(user -> convert(user, groupName)).collect(Collectors.toList());

    }
    /**
     * Returns the same instance filterUsersInGroup reads from, so changes made through it affect
     * later filtering.
     */
    @Override
    public Cache<String,List<User>> getUserCache()
    {
        return userCache;
    }

    /**
     * Cache loader that fills a missing group entry by running the full-member query.
     */
    private class ListUserCacheLoader implements CacheLoader<String, List<User>>
    {

        @Override
        public List<User> load(@Nonnull String groupName)
        {

              return loadUserList(groupName);
        }
    }

    /**
     * Copies the search result into an ArrayList, so the cache stores a finished list rather than
     * a lazy iterable.
     */
    List<User> loadUserList(String groupName) {
        // -1 returns all members of the group
        Query<User> query = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                .childrenOf(EntityDescriptor.group())
                .withName(groupName)
                .returningAtMost(-1);

        Iterable<User> result = crowdService.search(query);
        return Lists.newArrayList(result);
    }


    /**
     * Skips the cache and asks Crowd for one page only. Pages are 1-based: page 3 starts at offset
     * 2 * USER_PAGE_SIZE, and page 0 or less gives a negative offset.
     */
    @Override
    public List<DelegatedUser> getUsersInGroup(final String group , int page) {
        List<DelegatedUser> delegatedUsers = new ArrayList<>();

        Query<User> query = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                .childrenOf(EntityDescriptor.group())
                .withName(group)
                .startingAt((page-1)*Constants.USER_PAGE_SIZE)
                .returningAtMost(Constants.USER_PAGE_SIZE);
        Iterable<User> result = crowdService.search(query);

        result.forEach( user -> {
            delegatedUsers.add(convert(   user,group ));
        });


        return delegatedUsers;
    }

    /**
     * The user key is null when no profile exists for the username. For JIRA that key drives the
     * avatar and nested-group lookups; other products look up the avatar by username. The active
     * flag is copied on both paths.
     */
    private DelegatedUser convert(User user, String groupName) {
        String key = null;
        UserProfile userProfile = userManager.getUserProfile(user.getName());
        if(userProfile != null)
        {
            key = userProfile.getUserKey().getStringValue();
        }
        DelegatedUser delegatedUser;
        if(productService.getApplicationType().equals(Constants.JIRA)) {
            final String avatarUrl = productService.getAvatarUrl(key);
            boolean isFromNestedGroup = productService.isFromNestedGroup(key, groupName);
            delegatedUser = new DelegatedUser(key, user.getDisplayName(), user.getName(), user.getEmailAddress(), true, isUserReadOnly(user.getDirectoryId()), avatarUrl, isFromNestedGroup, true);
        }else{
            delegatedUser = new DelegatedUser(key, user.getDisplayName(), user.getName(), user.getEmailAddress(), true, isUserReadOnly(user.getDirectoryId()));
            delegatedUser.setUserAvatar(productService.getAvatarUrl(user.getName()));
        }
        delegatedUser.setActive(user.isActive());
        return delegatedUser;
    }

    /**
     * A user counts as read-only when their directory does not allow UPDATE_USER. An unknown
     * directory id yields false, so the user is treated as editable.
     */
    private boolean isUserReadOnly(final long directoryId) {
        final Directory d = crowdDirectoryService.findDirectoryById(directoryId);
        if (d != null) {
            return !d.getAllowedOperations().contains(OperationType.UPDATE_USER);
        }
        return false;
    }
}
