/*
 * Gives access to shared contexts held by a ContextPeer: listing their names, one-off updates, and
 * live Context objects. subscribe creates a ContextImpl and schedules its peer subscription, which
 * is subscribed and cancelled on a private elastic scheduler. The future from subscribe completes
 * with the context when the first update arrives, or fails if the subscription errors. Each later
 * update replaces the context's stored value and goes to every registered Callback, together with
 * the top-level changes computed by changes(). close disposes only the elastic scheduler.
 */
package com.ixrevel.glue.internal.contexts;

import com.ixrevel.glue.core.AsynchronousCloseable;
import com.ixrevel.glue.core.ReifiedType;
import com.ixrevel.glue.core.contexts.Context;
import com.ixrevel.glue.core.contexts.ContextDataSubscriber;
import com.ixrevel.glue.core.contexts.ContextDeltaSubscriber;
import com.ixrevel.glue.core.contexts.ContextSubscriber;
import com.ixrevel.glue.core.contexts.SharedContexts;
import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.Nullable;
import com.ixrevel.glue.internal.gateway.context.ContextPeer;
import com.ixrevel.glue.internal.gateway.context.ContextSubscription;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.reactivestreams.Subscription;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

public class Contexts implements SharedContexts, AutoCloseable {


    public Contexts(ContextPeer peer, Scheduler scheduler) {
        this.peer = Check.notNull(peer, "peer");
        this.scheduler = Check.notNull(scheduler, "scheduler");
        // Each instance creates its own elastic scheduler, and close disposes it.
        this.elasticScheduler = Check.notNull(Schedulers.newElastic("contexts-elastic-scheduler"), "elastic-scheduler");
    }

    @Override
    public void close() {
        elasticScheduler.dispose();
    }

    @Override
    public Collection<String> names() {
        return Optional.ofNullable(peer).map(ContextPeer::names).orElseGet(Collections::emptySet);
    }

    @Override
    public <T> CompletableFuture<Context<T>> subscribe(String name, ReifiedType<T> type, @Nullable T defaultValue) {

        // The context is created right away, but its peer subscription starts only when the
        // scheduled task runs. The future returned here is the context's onData future.
        ContextImpl<T> context = new ContextImpl<>(name);

        scheduler.schedule(
            () -> context.subscribe(defaultValue)
                    .subscribeOn(elasticScheduler)
                    .cancelOn(elasticScheduler)
                    .subscribe()
            );

        return context.onData();
    }

    @Override
    public CompletionStage<Void> update(String name, Map<String, Object> delta) {
        CompletableFuture<Void> result = new CompletableFuture<>();
        logger.debug("Calling update for context {}", name);
        // Wraps the peer's Mono in a fresh future so that success and failure are both logged. The
        // peer's result value is dropped and the future completes with null. The second argument
        // passed is always an empty map.
        peer.update(name, Collections.emptyMap(), delta).toFuture().whenComplete((r,e)->{
            if(e != null) {
                logger.debug("Error updating context {}", name, e);
                result.completeExceptionally(e);
            }
            else
            {
                logger.debug("Successfully updated context {}", name);
                result.complete(null);
            }
        });

        return result;
    }

    @Override
    public CompletionStage<Void> updatePaths(String name, Map<String, Object> deltaPaths) {
        CompletableFuture<Void> result = new CompletableFuture<>();
        logger.debug("Calling updatePaths for context {}", name);

        // Same flow as update, but through the peer's updatePaths.
        peer.updatePaths(name, Collections.emptyMap(), deltaPaths).toFuture().whenComplete( (r, e) -> {
            if (e != null) {
                logger.debug("Error updating context {}", name, e);
                result.completeExceptionally(e);
            } else {
                logger.debug("Successfully updated context {} with updatePaths", name);
                result.complete(null);
            }
        });

        return result;
    }

    /**
     * One live subscription to a named context. value holds the latest update and is null until
     * the first one arrives. future completes with this context on that first update. callbacks
     * holds the data and delta subscribers.
     */
    class ContextImpl<T> implements Context<T> {

        ContextImpl(String name){
            this.name = name;
        }

        @Override
        public String name() {
            return name;
        }

        @Override
        @SuppressWarnings("unchecked")
        public T getData() {
            // value is non-null once the future from subscribe has completed, because doOnNext
            // stores the update before completing that future.
            return (T)value.get().data;
        }

        @Override
        public CompletionStage<Void> update(Map<String, Object> delta) {
            // then() drops the peer's result, so the stage completes with null on success.
            return peer.update(name, Collections.emptyMap(), delta).then().toFuture();
        }

        @Override
        public CompletionStage<?> updatePaths(Map<String, Object> deltaPaths) {
            return peer.updatePaths(name, Collections.emptyMap(), deltaPaths).toFuture();
        }

        @Override
        @SuppressWarnings("unchecked")
        public CompletableFuture<T> reset(T value) {
            // The given value must be a Map, or the cast throws ClassCastException.
            // Mono.fromSupplier runs only after the reset completes, so the future yields
            // whichever update is stored at that moment.
            return peer.reset(name, (Map<String,Object>)value)
                    .then(Mono.fromSupplier( () -> (T)this.value.get().data))
                    .toFuture();
        }

        @Override
        public CompletionStage<AsynchronousCloseable> data(ContextDataSubscriber<T> subscriber) {
            // Data and delta subscribers both go through the same subscribe, so each one gets the
            // full data and the change map in onUpdate.
            return subscribe((ContextSubscriber<Map<String, Object>>) subscriber);
        }

        @Override
        public CompletionStage<AsynchronousCloseable> delta(ContextDeltaSubscriber subscriber) {
            return subscribe(subscriber);
        }

        public CompletionStage<AsynchronousCloseable> subscribe(ContextSubscriber<Map<String, Object>> subscriber) {

            // The callback doubles as the handle that the subscriber gets on each update and in
            // the returned future.
            Callback callback = new Callback(subscriber);
            CompletableFuture<AsynchronousCloseable> dataUpdateCallbackSubscription = new CompletableFuture<>();

            // Adding the callback and replaying the stored value happen in the same scheduled
            // task. The replay passes an empty change map, and nothing is replayed before the
            // first update.
            scheduler.schedule( () -> {
                callbacks.add(callback);

                Optional.ofNullable(value.get()).ifPresent(v -> subscriber.onUpdate(v.data, Collections.emptyMap(), callback, v.extra));

                dataUpdateCallbackSubscription.complete(callback);
            });

            return dataUpdateCallbackSubscription;
        }

        @Override
        public CompletionStage<Void> onClose() {
            return onClose;
        }

        @Override
        public CompletionStage<Void> closeAsync() {
            // Cancels the peer stream, which completes onClose through doOnCancel in subscribe(T).
            // subscription is assigned by doOnSubscribe in that same chain.
            subscription.cancel();
            return onClose;
        }

        public CompletableFuture<Context<T>> onData() {
            return future;
        }

        /**
         * Handle for one registered subscriber. closeAsync removes it in a scheduled task and only
         * then completes onClose.
         */
        class Callback implements AsynchronousCloseable {

            final CompletableFuture<Void> onClose = new CompletableFuture<>();

            Callback(ContextSubscriber<Map<String,Object>> subscriber){
                this.subscriber = Check.notNull(subscriber, "subscriber");
            }

            public CompletionStage<Void> onClose() {
                return onClose;
            }

            @Override
            public CompletionStage<Void> closeAsync() {
                scheduler.schedule(
                        () -> {
                            callbacks.remove(this);
                            onClose.complete(null);
                        });

                return onClose;
            }

            final ContextSubscriber<Map<String,Object>> subscriber;
        }

        public Flux<ContextSubscription.Update<Map<String, Object>>> subscribe(T defaultValue) {
            // The Flux is cold, so nothing reaches the peer until the caller subscribes. Each
            // inner publisher from the peer's subscription has its cancellation, its Subscription
            // and its updates wired to this context.
            logger.debug("Subscribing for context {}", name);
            //noinspection unchecked
            return Flux.from(peer.subscribe(name, (Map<String,Object>) defaultValue).publishOn(scheduler))
                    .flatMap( s ->
                    s.publisher().doOnCancel(() -> onClose.complete(null))
                    .doOnSubscribe(sub -> subscription = sub)
                    .doOnNext( update -> {
                        // Callbacks are fed only once the future is done, so the first update is
                        // stored without being pushed. The change map compares against the
                        // previous update, which is read here before being replaced below.
                        if(future.isDone())
                            callbacks.forEach(cb -> cb.subscriber.onUpdate(update.data, changes(value.get(), update.data), cb, update.extra));

                        // getAndSet returns null only for the first update, so this branch runs
                        // once.
                        if(value.getAndSet(update) == null)
                        {
                            logger.debug("Got initial data for context {}", name);
                            future.complete(this);
                        }
                    })
            )
                    // Also a failure of the peer's subscription itself, before there is a stream.
                    .doOnError(e -> {
                        // An error that comes after the first update leaves the already completed
                        // future unchanged, because completeExceptionally has no effect on a
                        // completed future.
                        logger.debug("Failed to subscribe for context {}", name);
                        future.completeExceptionally(e);
                    });
        }

        private final AtomicReference<ContextSubscription.Update<Map<String,Object>>> value = new AtomicReference<>();
        private final String name;
        private Subscription subscription;
        /**
         * Changed in scheduler tasks and iterated on the peer's thread as updates arrive.
         */
        private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
        private final CompletableFuture<Context<T>> future = new CompletableFuture<>();
        private final CompletableFuture<Void> onClose = new CompletableFuture<>();

    }

    /**
     * The change from the previous update to this data: each top-level key whose value differs,
     * with its new value, and null for each key removed.
     */
    private static Map<String, Object> changes(@Nullable ContextSubscription.Update<Map<String, Object>> previous, Map<String, Object> data) {
        // Example: previous {a:1, b:2} and data {a:1, c:4} give {c:4, b:null}, with changed keys
        // in data's order first and removed keys after them. With no previous update, every
        // non-null entry counts as new. A new key whose value is null is not reported, since
        // old.get also returns null for it.
        Map<String, Object> old = previous == null ? Collections.emptyMap() : previous.data, delta = new LinkedHashMap<>();
        data.forEach((key, v) -> { if (!Objects.equals(v, old.get(key))) delta.put(key, v); });
        old.keySet().stream().filter(key -> !data.containsKey(key)).forEach(key -> delta.put(key, null));
        return delta;
    }

    /**
     * One logger per instance, shared by every ContextImpl through the enclosing class.
     */
    private final Logger logger = LoggerFactory.getLogger(Contexts.class);

    private final ContextPeer peer;
    private final Scheduler scheduler;
    private final Scheduler elasticScheduler;
}
