package com.atlassian.core.task;

/** Stand-in for the host's atlassian-core API (Confluence provides the real one): a unit of queued work. */
public interface Task {
    void execute() throws Exception;
}
