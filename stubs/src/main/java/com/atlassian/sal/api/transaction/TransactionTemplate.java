package com.atlassian.sal.api.transaction;

/** Stand-in for the host's SAL API (Jira/Confluence provide the real one): runs a callback in one transaction. */
public interface TransactionTemplate {
    <T> T execute(TransactionCallback<T> action);
}
