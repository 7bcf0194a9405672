package com.atlassian.crowd.embedded.api;

/** Stand-in for the host's Crowd embedded API (Jira/Confluence provide the real one): what a directory allows. */
public enum OperationType {
    UPDATE_USER, UPDATE_GROUP
}
