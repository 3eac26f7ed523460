/*
 * Tracks which shared channel context one window-side channel has joined and relays that context's
 * updates. changeContext swaps the current SubscribedChannelContext and disposes the one it
 * replaces. Each context subscription pushes non-empty updates into a processor, which flux() maps
 * to ChannelData. It also tells channel listeners the channel name on the first update, and they
 * get null on leave. close() completes the processor, which ends flux() and onClose(), drops the
 * current context and makes later changeContext calls no-ops.
 */
package com.ixrevel.glue.internal.channels;

import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.Nullable;
import com.ixrevel.glue.internal.gateway.context.ContextSubscription;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import reactor.core.Disposable;
import reactor.core.publisher.DirectProcessor;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

class Channel {


    static final class ChannelUpdate {
        final String channelName;
        final ContextSubscription.Update<Map<String, Object>> contextUpdate;

        static ChannelUpdate of(String channelName, ContextSubscription.Update<Map<String, Object>> update) {
            return new ChannelUpdate(channelName, update);
        }

        ChannelUpdate(String channelName, ContextSubscription.Update<Map<String, Object>> update) {
            this.channelName = channelName;
            this.contextUpdate = update;
        }
    }


    /**
     * Copy-on-write lets listeners be added while a context thread is iterating over them.
     */
    private final List<Consumer<String>> channelListeners = new CopyOnWriteArrayList<>();
    /**
     * DirectProcessor keeps no history: flux() subscribers see only updates sent after they
     * subscribe.
     */
    private final DirectProcessor<ChannelUpdate> processor = DirectProcessor.create();
    /**
     * Null when not on any channel. getAndSet makes each concurrent change unsubscribe exactly the
     * context it replaced.
     */
    private final AtomicReference<SubscribedChannelContext> context = new AtomicReference<>();

    void addChannelListener(Consumer<String> listener) {
        channelListeners.add(listener);
    }

    Mono<?> changeContext(@Nullable ContextSubscription subscription) {
        if (processor.isTerminated()) {
            return Mono.empty(); // Channel already closed
        }

        SubscribedChannelContext next = (subscription == null) ? null : new SubscribedChannelContext(subscription);
        SubscribedChannelContext prev = context.getAndSet(next);
        if (prev != null) {
            prev.unsubscribe();
        }

        if (next == null) {
            channelListeners.forEach(l -> l.accept(null));
            return Mono.empty();
        } else {
            // Channel closed concurrently
            if (processor.isTerminated()) {
                // Without this, a context set after close() had already cleared the field would
                // stay subscribed.
                next.unsubscribe();
            }

            return Mono.empty();
        }
    }


    private class SubscribedChannelContext {

        private final String name;
        /**
         * Null until the first update arrives, which is how the first update is detected.
         */
        private final AtomicReference<ContextSubscription.Update<Map<String, Object>>> value = new AtomicReference<>();
        private final Disposable disposable;

        SubscribedChannelContext(ContextSubscription subscription) {

            name = Check.notNull(subscription, "subscription").name();

            disposable = subscription.publisher()
                .doOnNext(update -> {
                    ContextSubscription.Update<Map<String, Object>> oldValue = value.getAndSet(update);
                    String channelName = ChannelContexts.channelName(name);
                    if (oldValue == null) {
                        channelListeners.forEach(l -> l.accept(channelName));
                    }
                    // Updates with empty data are stored but not relayed to flux() subscribers.
                    if (!update.data.isEmpty()) {
                        processor.onNext(ChannelUpdate.of(channelName, update));
                    }
                })
                .subscribeOn(Schedulers.elastic())
                .cancelOn(Schedulers.elastic())
                .subscribe();

        }

        void unsubscribe() {
            disposable.dispose();
        }

    }

    static final class ChannelData<T> {

        final String channel;
        final Map<String, String> meta;
        final T data;
        final String updaterId;

        static <T> ChannelData<T> of(String channel, Map<String, String> meta, T data, String updaterId) {
            return new ChannelData<T>(channel, meta, data, updaterId);
        }

        private ChannelData(String channel, Map<String, String> meta, T data, String updaterId) {
            this.channel = channel;
            this.meta = meta;
            this.data = data;
            this.updaterId = updaterId;
        }
    }

    <T> Flux<ChannelData<T>> flux() {
        // Builds ChannelData from the context's meta and data entries and the updater entry of its
        // extra map. data is cast to T unchecked.
        return processor
            .map(update -> {
                @SuppressWarnings("unchecked")
                ChannelData<T> data = ChannelData.of(
                    update.channelName,
                    (Map<String, String>) update.contextUpdate.data.get("meta"),
                    (T) update.contextUpdate.data.get("data"),
                    (String) update.contextUpdate.extra.get("updater")
                );

                return data;
            });
    }

    Mono<?> onClose() {
        // If the processor completes without emitting after this subscription, last() fails with
        // NoSuchElementException. That failure becomes an empty completion, so onClose() completes
        // either way.
        return processor
            .last()
            .onErrorResume(NoSuchElementException.class, e -> Mono.empty());
    }

    Mono<?> close() {
        // Completing first turns any later changeContext into a no-op before the current context
        // is dropped.
        processor.onComplete();
        Optional.ofNullable(context.getAndSet(null))
            .ifPresent(SubscribedChannelContext::unsubscribe);

        return onClose();
    }

    public Optional<String> name() {
        return Optional.ofNullable(context.get())
            .map(ctx -> ChannelContexts.channelName(ctx.name));
    }

    @Nullable
    public <T> T data() {
        // Gives null when not joined, an empty map when joined before any update, and otherwise
        // the data entry of the latest update.
        Object data = Optional.ofNullable(context.get())
            .map(
                ctx -> Optional.ofNullable(ctx.value.get())
                    .map(value -> value.data.get("data"))
                    .orElseGet(Collections::emptyMap)
            )
            .orElse(null);
        @SuppressWarnings("unchecked")
        T typed = (T) data;
        return typed;
    }

}
