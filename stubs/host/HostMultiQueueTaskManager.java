package host;

import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.core.task.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in of Atlassian Core's task queues in Confluence, for running the plug-in without Confluence:
 * runs each task at once; a failing task is logged, as a queue would.
 */
public class HostMultiQueueTaskManager implements MultiQueueTaskManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(HostMultiQueueTaskManager.class);

    @Override
    public void addTask(String queueName, Task task) {
        try {
            task.execute();
        } catch (Exception e) {
            LOGGER.error("Task of queue {} failed", queueName, e);
        }
    }
}
