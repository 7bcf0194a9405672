package com.atlassian.sal.api.transaction;

/** Stand-in for the host's SAL API (Jira/Confluence provide the real one): work done in a transaction. */
public interface TransactionCallback<T> {
    T doInTransaction();
}
