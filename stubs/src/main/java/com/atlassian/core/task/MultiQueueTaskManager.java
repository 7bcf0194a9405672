package com.atlassian.core.task;

/** Stand-in for the host's atlassian-core API (Confluence provides the real one): runs tasks from named queues. */
public interface MultiQueueTaskManager {
    void addTask(String queueName, Task task);
}
