package nl.queuemanager.core.task;

import jakarta.inject.Singleton;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the host's task executor: tasks run one after another on one worker thread. A
 * failure is logged and posted as a TASK_ERROR event.
 */
@Singleton
public class TaskExecutor {
    private static final Logger log = Logger.getLogger(TaskExecutor.class.getName());

    private final ClassLoader contextClassLoader = TaskExecutor.class.getClassLoader();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "host-task-worker");
        thread.setDaemon(true);
        thread.setContextClassLoader(contextClassLoader);
        return thread;
    });

    public void execute(Task task) {
        worker.execute(() -> run(task));
    }

    private void run(Task task) {
        task.getEventBus().post(new TaskEvent(TaskEvent.EVENT.TASK_STARTED, task, null));
        try {
            synchronized (task.getSyncObject()) {
                task.execute();
            }
        } catch (Throwable t) {
            log.log(Level.WARNING, "Task failed: " + task, t);
            task.getEventBus().post(new TaskEvent(TaskEvent.EVENT.TASK_ERROR, task, t));
        } finally {
            task.getEventBus().post(new TaskEvent(TaskEvent.EVENT.TASK_FINISHED, task, null));
        }
    }

    /**
     * The class loader the worker thread runs tasks with.
     */
    public ClassLoader getContextClassLoader() {
        return contextClassLoader;
    }
}
