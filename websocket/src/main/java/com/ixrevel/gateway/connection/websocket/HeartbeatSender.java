package com.ixrevel.gateway.connection.websocket;

import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.util.thread.Scheduler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends a ping after interval ms without outgoing traffic; resetTime() is called on every send.
 * An interval of zero or less sends nothing. start() restarts, stop() cancels; a ping that fails
 * (the socket is not connected) is logged and the next one is still scheduled.
 */
final class HeartbeatSender {
    private static final Logger logger = LoggerFactory.getLogger(HeartbeatSender.class);
    private final Scheduler scheduler;
    private final Runnable sendPing;
    private final long interval;
    private volatile long lastSent = System.nanoTime();
    /**
     * Changed by start() and stop(), so a tick of an earlier run does nothing.
     */
    private long generation;
    private Scheduler.Task task;

    HeartbeatSender(final Scheduler scheduler, final Runnable sendPing, final long interval) {
        this.scheduler = scheduler;
        this.sendPing = sendPing;
        this.interval = interval;
    }

    synchronized void start() {
        stop();
        if (this.interval > 0) {
            resetTime();
            schedule(this.generation, this.interval);
        }
    }

    synchronized void stop() {
        this.generation++;
        if (this.task != null) {
            this.task.cancel();
            this.task = null;
        }
    }

    void resetTime() {
        this.lastSent = System.nanoTime();
    }

    private void schedule(final long run, final long delay) {
        this.task = this.scheduler.schedule(() -> tick(run), delay, TimeUnit.MILLISECONDS);
    }

    private synchronized void tick(final long run) {
        if (run != this.generation) {
            return;
        }
        final long idle = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - this.lastSent);
        if (idle < this.interval) {
            schedule(run, this.interval - idle);
            return;
        }
        try {
            this.sendPing.run();
        } catch (final RuntimeException e) {
            logger.debug("Heartbeat not sent: {}", e.toString());
        }
        resetTime();
        schedule(run, this.interval);
    }
}
