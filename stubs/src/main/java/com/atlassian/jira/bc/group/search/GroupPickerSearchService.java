package com.atlassian.jira.bc.group.search;

import java.util.List;

import com.atlassian.crowd.embedded.api.Group;

/** Stand-in for the host's Jira API (Jira provides the real one): the group picker's search. */
public interface GroupPickerSearchService {
    /** Groups whose name contains the query, ignoring case, sorted by name. */
    List<Group> findGroups(String query);
}
