package nl.queuemanager.core.task;

/**
 * Stand-in for the host's task event, posted on the task's event bus as it runs.
 */
public class TaskEvent {
    public enum EVENT {
        TASK_STARTED,
        TASK_FINISHED,
        TASK_ERROR
    }

    private final EVENT id;
    private final Task task;
    private final Throwable error;

    TaskEvent(EVENT id, Task task, Throwable error) {
        this.id = id;
        this.task = task;
        this.error = error;
    }

    public EVENT getId() {
        return id;
    }

    public Task getTask() {
        return task;
    }

    /**
     * The failure of a TASK_ERROR event, otherwise null.
     */
    public Throwable getError() {
        return error;
    }
}
