package standin.host.directory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.core.task.Task;

/** Stand-in host (not Confluence): a task manager that runs each added task at once, on the caller's thread, logging failures. */
public final class RunNowTaskManager implements MultiQueueTaskManager {
    private static final Logger log = LoggerFactory.getLogger(RunNowTaskManager.class);

    @Override
    public void addTask(String queueName, Task task) {
        try {
            task.execute();
        } catch (Exception e) {
            log.error("Task on queue '{}' failed", queueName, e);
        }
    }
}
