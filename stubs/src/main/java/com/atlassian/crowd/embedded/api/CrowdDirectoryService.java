package com.atlassian.crowd.embedded.api;

/** Stand-in for the host's Crowd embedded API (Jira/Confluence provide the real one): the host's user directories. */
public interface CrowdDirectoryService {
    /** The directory with this id, or null. */
    Directory findDirectoryById(long directoryId);
}
