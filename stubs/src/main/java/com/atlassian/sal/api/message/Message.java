package com.atlassian.sal.api.message;

/** Stand-in for the host's SAL API (Jira/Confluence provide the real one): a message, e.g. an upgrade error. */
public interface Message {
}
