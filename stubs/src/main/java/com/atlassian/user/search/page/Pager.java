package com.atlassian.user.search.page;

/** Stand-in for the host's atlassian-user API (Confluence provides the real one): search results read in order. */
public interface Pager<T> extends Iterable<T> {
}
