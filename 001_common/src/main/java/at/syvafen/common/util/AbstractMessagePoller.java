/*
 * Runs a subclass's pollAndProcess again and again on one dedicated scheduler thread, passes
 * received messages to a listener, and reports failures to an event dispatcher as ASYNC_ERROR
 * events. startPolling schedules runs at a fixed rate with no initial delay. The first exception
 * shuts the scheduler down, which ends polling for good, because a shut-down executor cannot be
 * reused. stopPolling cancels the task and waits up to ten seconds before forcing shutdown.
 */
package at.syvafen.common.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import javax.jms.Message;
import javax.jms.MessageListener;

import nl.queuemanager.core.jms.DomainEvent;

public abstract class AbstractMessagePoller {

    protected ScheduledExecutorService scheduler;
    /**
     * Not set here; a subclass must assign it before processMessage runs, or that call throws
     * NullPointerException.
     */
    protected MessageListener listener;
    protected BiConsumer<DomainEvent.EVENT, Object> eventDispatcher;

    protected ScheduledFuture<?> scheduledFuture;

    public AbstractMessagePoller(BiConsumer<DomainEvent.EVENT, Object> eventDispatcher) {
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
        this.eventDispatcher = eventDispatcher;
    }

    /**
     * period is in milliseconds; a run that takes longer than the period delays the next one
     * rather than overlapping it.
     */
    public void startPolling(long period) {
        scheduledFuture =
                scheduler.scheduleAtFixedRate(
                        this::safelyPollAndProcess, 0, period, TimeUnit.MILLISECONDS);
    }

    private void safelyPollAndProcess() {
        try {
            pollAndProcess();
        } catch (Exception e) {
            // This runs on the scheduler's own thread, which stopPolling would wait on and then
            // interrupt. Shutting down lets this run end and cancels the runs after it.
            scheduler.shutdown();
            handleException(e);
        }
    }

    public void stopPolling() {
        if (scheduledFuture != null) {
            // false lets a poll already in progress finish.
            scheduledFuture.cancel(false);
        }
        scheduler.shutdown();
        try {
            // Waits up to ten seconds for a running poll, then interrupts it.
            if (!scheduler.awaitTermination(10, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
            // Restores the interrupt flag so callers further up still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    protected abstract void pollAndProcess() throws Exception;

    protected void processMessage(Message newMessage) {
        listener.onMessage(newMessage);
    }

    protected void handleException(Exception e) {
        e.printStackTrace();
        eventDispatcher.accept(DomainEvent.EVENT.ASYNC_ERROR, customizeErrorMessage(e));
    }

    protected Exception customizeErrorMessage(Exception e) {
        // Wraps the failure: a message "timeout" becomes "An error occurred: timeout", with the
        // original kept as the cause; subclasses can override this to change the text.
        return new Exception("An error occurred: " + e.getMessage(), e);
    }
}
