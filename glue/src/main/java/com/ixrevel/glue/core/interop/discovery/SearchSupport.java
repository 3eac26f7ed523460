/*
 * Keeps the values that pass a predicate in an insertion-ordered map keyed by a supplied function,
 * and answers all() and any() from that map or by waiting for the next match. Subclasses feed add
 * and remove events into process, which tests the predicate on the calling thread and then
 * schedules the map update, the completion of waiting requests and the listener call. Requests
 * made while nothing is stored are parked as futures, each paired with a scheduled timer that
 * fails it with TimeoutException.
 */
package com.ixrevel.glue.core.interop.discovery;

import com.ixrevel.glue.core.AsynchronousCloseable;
import com.ixrevel.glue.core.Scheduler;
import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.Nullable;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Base for searches that keep the matching values seen so far and complete pending
 * requests once a match appears or the timeout elapses. All state is accessed on the scheduler.
 */
abstract class SearchSupport<K, V> implements Search<V> {

    private final Duration timeout;
    private final Scheduler scheduler;
    /**
     * Pending requests from all() and any(); each is added in registerWithTimeout and removed when
     * its timer fires or is closed.
     */
    private final List<CompletableFuture<V>> futures = new ArrayList<>();
    @Nullable
    private final BiConsumer<V, Boolean> listener;
    private final Predicate<V> query;
    /**
     * A second add with an equal key replaces the stored value but keeps the entry's original
     * position in iteration order.
     */
    private final Map<K, V> result = new LinkedHashMap<>();
    private final Function<V, K> key;

    protected SearchSupport(Scheduler scheduler, Duration timeout, @Nullable BiConsumer<V, Boolean> listener, Predicate<V> query, Function<V, K> key) {
        this.scheduler = Check.notNull(scheduler, "scheduler");
        this.timeout = Check.notNullOrNegative(timeout, "timeout");
        this.query = Check.notNull(query, "query");
        this.key = Check.notNull(key, "key");
        this.listener = listener;
    }

    final void process(V value, boolean added) {
        // Only matching values reach the map or the listener, and the predicate runs on the
        // event's thread rather than on the scheduler.
        if (query.test(value)) {
            scheduler.schedule(() -> {
                if (added) {
                    result.put(key.apply(value), value);
                    // Every pending request receives this value; futures already completed ignore
                    // it, and the list itself is pruned only through each request's timer.
                    futures.forEach(f -> f.complete(value));
                } else {
                    result.remove(key.apply(value));
                }
                // Runs after the map change, for both additions and removals of matching values.
                if (listener != null) {
                    listener.accept(value, added);
                }
            });
        }
    }

    @Override
    public CompletionStage<Collection<V>> all() {
        CompletableFuture<Collection<V>> resultsFuture = new CompletableFuture<>();
        scheduler.schedule(() -> {
            // With nothing stored, the request waits for the next match and completes with a
            // one-element collection holding only that value.
            if (result.isEmpty()) {
                CompletableFuture<V> future = new CompletableFuture<>();
                AsynchronousCloseable timeoutCloseable = registerWithTimeout(future);
                future.whenComplete((m, e) -> {
                    if (e == null) {
                        resultsFuture.complete(Collections.singleton(m));
                    } else {
                        resultsFuture.completeExceptionally(e);
                    }
                    timeoutCloseable.closeAsync();
                });
            } else {
                // Copying gives the caller a snapshot that later scheduled updates do not alter.
                resultsFuture.complete(new ArrayList<>(result.values()));
            }
        });
        return resultsFuture;
    }


    @Override
    public CompletionStage<V> any() {
        CompletableFuture<V> resultFuture = new CompletableFuture<>();
        scheduler.schedule(() -> {
            // With nothing stored this waits like all(), but completes with the single matched
            // value itself.
            Optional<V> optional = result.values().stream().findAny();
            if (!optional.isPresent()) {
                CompletableFuture<V> future = new CompletableFuture<>();
                AsynchronousCloseable timeoutCloseable = registerWithTimeout(future);
                future.whenComplete((m, e) -> {
                    if (e == null) {
                        resultFuture.complete(m);
                    } else {
                        resultFuture.completeExceptionally(e);
                    }
                    // Closing the timer lets its onClose hook drop the future from the pending
                    // list.
                    timeoutCloseable.closeAsync();
                });
            } else {
                resultFuture.complete(optional.get());
            }
        });
        return resultFuture;
    }

    private AsynchronousCloseable registerWithTimeout(CompletableFuture<V> future) {
        futures.add(future);
        AsynchronousCloseable closeable = scheduler.schedule(() -> {
            futures.remove(future);
            // Runs timeout nanoseconds after registration; with a zero timeout, the request fails
            // unless a match is processed before this task runs.
            future.completeExceptionally(new TimeoutException());
        }, timeout.toNanos(), TimeUnit.NANOSECONDS);
        // Passing scheduler::schedule as the executor keeps the list change on the scheduler,
        // whichever thread completes onClose.
        closeable.onClose().whenCompleteAsync((v, e) -> futures.remove(future), scheduler::schedule);
        return closeable;
    }
}
