/*
 * Checks that an AbstractMessagePoller hands each processed message to its listener. When a poll
 * throws, the poller should shut its scheduler down and report the failure through its error
 * callback. The anonymous subclass processes one message on the first poll and throws on the
 * second, so a report is expected after exactly two polls.
 */
package at.syvafen.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.jms.Message;
import javax.jms.TextMessage;

import nl.queuemanager.core.jms.DomainEvent;
import nl.queuemanager.jms.impl.MessageFactory;

import org.junit.jupiter.api.Test;

class AbstractMessagePollerTest {

    @Test
    void handsPolledMessagesOnThenStopsAndReportsTheFailure() throws Exception {
        TextMessage message = MessageFactory.createTextMessage();
        List<Message> received = new CopyOnWriteArrayList<>();
        AtomicReference<DomainEvent.EVENT> event = new AtomicReference<>();
        AtomicReference<Object> info = new AtomicReference<>();
        CountDownLatch reported = new CountDownLatch(1);
        AtomicInteger polls = new AtomicInteger();
        AtomicBoolean interrupted = new AtomicBoolean();

        // The error callback records the event id, the data and whether the reporting thread was
        // interrupted, then releases the latch the test waits on.
        AbstractMessagePoller poller = new AbstractMessagePoller((id, data) -> {
            event.set(id);
            info.set(data);
            interrupted.set(Thread.currentThread().isInterrupted());
            reported.countDown();
        }) {
            @Override
            protected void pollAndProcess() throws Exception {
                if (polls.incrementAndGet() == 1) {
                    processMessage(message);
                } else {
                    throw new IllegalStateException("broker gone");
                }
            }
        };
        // The listener and scheduler are package-visible fields, set and read directly here.
        poller.listener = received::add;
        poller.startPolling(10);

        // The latch waits up to thirty seconds; a false result means the error callback never ran.
        assertTrue(reported.await(30, TimeUnit.SECONDS));
        assertEquals(List.of(message), received);
        assertEquals(DomainEvent.EVENT.ASYNC_ERROR, event.get());
        Exception error = (Exception) info.get();
        // The reported exception wraps the poll's exception and prefixes its message with "An
        // error occurred: ".
        assertEquals("An error occurred: broker gone", error.getMessage());
        assertSame(IllegalStateException.class, error.getCause().getClass());
        assertTrue(poller.scheduler.isShutdown());
        // The failing run must not wait for its own scheduler to end and then interrupt itself.
        assertFalse(interrupted.get());
        // A count of two shows no third poll ran before this check.
        assertEquals(2, polls.get());
    }
}
