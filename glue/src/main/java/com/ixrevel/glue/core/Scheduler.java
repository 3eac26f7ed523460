package com.ixrevel.glue.core;

import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.Schedulers;

import java.time.Duration;
import java.util.Timer;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Scheduler abstraction and single entry point to built-in implementations.
 */
public interface Scheduler {


    /**
     * Dispatches an action to be run asynchronously.
     *
     * @param action   to run
     * @param delay    to run
     * @param timeUnit of the {@code delay}
     */
    AsynchronousCloseable schedule(Runnable action, long delay, TimeUnit timeUnit);


    /**
     * Dispatches an action to be run asynchronously as soon as possible.
     *
     * @param action to run
     */
    default AsynchronousCloseable schedule(Runnable action) {
        return schedule(action, 0, TimeUnit.NANOSECONDS);
    }


    /**
     * Dispatches an action to be run asynchronously after a designated {@code delay}.
     *
     * @param action to run
     * @param delay  to run
     */
    default AsynchronousCloseable schedule(Runnable action, Duration delay) {
        // Duration.toNanos throws ArithmeticException for durations longer than about 292 years.
        return schedule(action, Check.notNull(delay, "delay").toNanos(), TimeUnit.NANOSECONDS);
    }


    /**
     * Creates new scheduler from given scheduled executor.
     */
    static Scheduler of(ScheduledExecutorService executor) {
        return Schedulers.executor(executor);
    }


    /**
     * Creates new scheduler from given timer.
     */
    static Scheduler of(Timer timer) {
        return Schedulers.timer(timer);
    }

}
