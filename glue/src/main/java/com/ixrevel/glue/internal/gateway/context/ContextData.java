/*
 * Holds one named context's local copy of its data and pushes its changes to subscribers. Gateway
 * events arrive through created, subscribed, update, unsubscribed and fail. These move the state
 * between CREATE, SUBSCRIBE, SUBSCRIBED and FAILED and push (updater, delta) pairs into a sink.
 * processDelta folds each pair into the data map, and the result is replayed through publisher,
 * whose subscribe and cancel call the given hooks.
 */
package com.ixrevel.glue.internal.gateway.context;

import com.ixrevel.gateway.messages.global.contexts.ContextDelta;
import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.Nullable;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import reactor.core.Scannable;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.publisher.ReplayProcessor;
import reactor.core.publisher.Sinks;
import reactor.util.function.Tuple2;
import reactor.util.function.Tuples;

public final class ContextData implements ContextSubscription
{

    private final String name;
    private final Sinks.Many<Tuple2<String, ContextDelta>> deltaSink;
    private final AtomicReference<State> state;
    private final AtomicReference<String> id;
    private final AtomicReference<String> creator;
    private final Flux<Update<Map<String, Object>>> publisher;

    /**
     * Starts with no id and no creator, so contextId throws until created or subscribed sets one.
     */
    public static ContextData create(String contextName,
                                     Function<ContextData, Mono<?>> subscribe,
                                     Function<ContextData, Mono<?>> unsubscribe)
    {
        return new ContextData(contextName, State.CREATE, null, null, subscribe, unsubscribe);
    }

    /**
     * Starts in SUBSCRIBE with the gateway's id, so the first subscriber to publisher sends a
     * subscribe request.
     */
    public static ContextData added(String name,
                                    String id,
                                    String creator,
                                    Function<ContextData, Mono<?>> subscribe,
                                    Function<ContextData, Mono<?>> unsubscribe)
    {
        return new ContextData(name, State.SUBSCRIBE, id, creator, subscribe, unsubscribe);
    }

    private final AtomicReference<Map<String, Object>> data = new AtomicReference<>(Collections.emptyMap());

    private ContextData(final String name,
                        final State state,
                        final String id,
                        @Nullable final String creator,
                        Function<ContextData, Mono<?>> subscribe,
                        Function<ContextData, Mono<?>> unsubscribe)
    {
        this.name = Check.notNull(name, "name");

        // Events reach only subscribers present when they are emitted. The cache below subscribes
        // at construction, so processDelta runs and data stays current even while nobody
        // subscribes to publisher.
        this.deltaSink = Sinks.many().multicast().directBestEffort();

        // Only CREATE may lack an id: create passes null, while added must pass one or
        // construction fails.
        if (state != State.CREATE && id == null)
        {
            throw new IllegalArgumentException("id must be present when state is not create");
        }

        this.state = new AtomicReference<>(Check.notNull(state, "state"));
        this.id = new AtomicReference<>(id);
        this.creator = new AtomicReference<>(creator);

        // the latest update is replayed to late subscribers; subscribing triggers the gateway subscription
        this.publisher = deltaSink.asFlux()
            .map(this::processDelta)
            .subscribeWith(ReplayProcessor.cacheLast())
            .doOnCancel(() -> unsubscribe.apply(this).subscribe())
            .doOnSubscribe(s -> {
                // Before refCount(), this runs only when subscribers go from zero to one, and
                // doOnCancel only when they drop back to zero. CREATE has no id to subscribe with
                // yet.
                if (this.state.get() == State.SUBSCRIBE)
                {
                    // The hook's Mono is started and not awaited, so subscribing to publisher does
                    // not wait for the gateway request.
                    subscribe.apply(ContextData.this).subscribe();
                }
            })
            // replay(1), not share(): a subscriber that comes while others are subscribed also
            // gets the latest update at once.
            .replay(1)
            .refCount();
    }

    /**
     * A reset replaces the map with a copy of its data, and an update is applied to the current
     * map. For example, current {a=1} with reset {b=2} from peer p gives data {b=2} and extra
     * {updater=p}.
     */
    private Update<Map<String, Object>> processDelta(final Tuple2<String, ContextDelta> deltaEvent)
    {
        final String updater = deltaEvent.getT1();
        final ContextDelta delta = deltaEvent.getT2();

        final Map<String, Object> oldData = data.get();
        final Map<String, Object> newData = delta.isReset()
            ? new LinkedHashMap<>(((ContextDelta.Reset) delta).getData())
            : ((ContextDelta.Update) delta).apply(oldData);

        data.set(newData);

        return new Update<>(Collections.unmodifiableMap(newData), Collections.singletonMap("updater", updater));
    }

    @Override
    public String name()
    {
        return name;
    }

    public Optional<String> id()
    {
        return Optional.ofNullable(id.get());
    }

    Map<String, Object> data()
    {
        return data.get();
    }

    /**
     * Throws NoSuchElementException while no id is set, so callers check exists() first.
     */
    String contextId()
    {
        final String contextId = id.get();

        if (contextId == null)
        {
            throw new NoSuchElementException();
        }

        return contextId;
    }

    public boolean exists()
    {
        return id.get() != null;
    }

    /**
     * True once the gateway has sent the data (SUBSCRIBED) or once the sink has terminated, as
     * after fail. ensureCreated uses it to skip a second subscribe.
     */
    public boolean received()
    {
        return deltaSink.scanUnsafe(Scannable.Attr.TERMINATED) == Boolean.TRUE || state.get() == State.SUBSCRIBED;
    }

    @Override
    public Flux<Update<Map<String, Object>>> publisher()
    {
        return publisher;
    }

    /**
     * Works only from CREATE: it moves to SUBSCRIBE, then sets the id if none is set and returns
     * whether it did. From any other state it returns false and changes nothing.
     */
    boolean created(final String contextId)
    {
        if (state.compareAndSet(State.CREATE, State.SUBSCRIBE))
        {
            return id.compareAndSet(null, contextId);
        }

        return false;
    }

    /**
     * Fills creator and id only where unset, then emits the gateway's data as a reset attributed
     * to the creator. Returns true unless already SUBSCRIBED, so a repeat answer re-emits the data
     * but does not count as new.
     */
    boolean subscribed(final String peerId, final String contextId, @Nullable final Map<String, Object> data)
    {
        creator.compareAndSet(null, peerId);
        id.compareAndSet(null, contextId);

        final State previousState = state.getAndSet(State.SUBSCRIBED);

        deltaSink.tryEmitNext(Tuples.of(creator.get(), ContextDelta.reset(data)));

        return previousState != State.SUBSCRIBED;
    }

    boolean unsubscribed()
    {
        return state.compareAndSet(State.SUBSCRIBED, State.SUBSCRIBE);
    }

    boolean update(final String updater, final ContextDelta delta)
    {
        final Sinks.EmitResult emitResult = deltaSink.tryEmitNext(Tuples.of(updater, delta));

        return emitResult == Sinks.EmitResult.OK;
    }

    /**
     * Only the first call returns true. The finally block emits the error on every call, but a
     * terminated sink rejects later signals.
     */
    boolean fail(final Throwable ex)
    {
        try
        {
            final State previousState = state.getAndSet(State.FAILED);

            if (previousState == State.FAILED)
            {
                return false;
            }

            return true;
        }
        finally
        {
            deltaSink.tryEmitError(ex);
        }
    }

    @Override
    public State state()
    {
        return state.get();
    }
}
