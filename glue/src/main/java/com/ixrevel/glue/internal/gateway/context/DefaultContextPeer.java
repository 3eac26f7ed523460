/*
 * Keeps a registry of contexts by name on the gateway's global domain. It sends create, subscribe,
 * unsubscribe and update requests, and routes added and updated messages to the matching
 * ContextData. ensureCreated is the common entry: under mx it registers a ContextData, creates it
 * on the gateway when it has no id, or subscribes when asked and no data has arrived. Contexts
 * learned from ContextAdded messages get the blocking hooks, and those made locally get the
 * non-blocking ones. Any failed request removes the context and fails its publisher. After each
 * handshake the peer records whether path updates are offered and re-creates contexts that were
 * subscribed.
 */
package com.ixrevel.glue.internal.gateway.context;

import com.ixrevel.gateway.authentication.GatewayAuthenticationProvider;
import com.ixrevel.gateway.authentication.GatewayAuthenticationProviderFactory;
import com.ixrevel.gateway.connection.GatewayConnection;
import com.ixrevel.gateway.messages.Domain;
import com.ixrevel.gateway.messages.ErrorResponse;
import com.ixrevel.gateway.messages.GatewayMessage;
import com.ixrevel.gateway.messages.GatewayMessageType;
import com.ixrevel.gateway.messages.global.WelcomeResponse;
import com.ixrevel.gateway.messages.global.contexts.ContextAdded;
import com.ixrevel.gateway.messages.global.contexts.ContextCreated;
import com.ixrevel.gateway.messages.global.contexts.ContextDelta;
import com.ixrevel.gateway.messages.global.contexts.ContextDestroyed;
import com.ixrevel.gateway.messages.global.contexts.ContextUpdated;
import com.ixrevel.gateway.messages.global.contexts.CreateContext;
import com.ixrevel.gateway.messages.global.contexts.SubscribeContext;
import com.ixrevel.gateway.messages.global.contexts.SubscribedContext;
import com.ixrevel.gateway.messages.global.contexts.UnsubscribeContext;
import com.ixrevel.gateway.messages.global.contexts.UpdateContext;
import com.ixrevel.glue.internal.contexts.ContextPathsNotSupportedException;
import com.ixrevel.glue.internal.core.Nullable;
import com.ixrevel.glue.internal.gateway.AbstractPeer;
import com.ixrevel.glue.internal.gateway.Domains;
import com.ixrevel.glue.internal.gateway.GatewayHandshaker;
import com.ixrevel.glue.internal.gateway.GatewayRequestException;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

public class DefaultContextPeer extends AbstractPeer implements ContextPeer
{
    /**
     * Keyed by context name; compute, remove and iteration over values happen under mx.
     */
    private final ConcurrentMap<String, ContextData> contexts;
    private final Object mx;
    private final Scheduler elasticScheduler;
    /**
     * Set from the welcome on each handshake and cleared on cleanup; updatePaths fails fast while
     * it is false.
     */
    private volatile boolean gwIsUpdatePathsCapable = false;

    @Override
    protected void handleMessage(GatewayMessage message)
    {
        // Message types other than these three are ignored here.
        if (GatewayMessageType.CONTEXT_ADDED == message.getMessageType())
        {
            this.handleContextAdded((ContextAdded) message);
        }
        else if (GatewayMessageType.CONTEXT_UPDATED == message.getMessageType())
        {
            this.handleContextUpdated((ContextUpdated) message);
        }
        else if (GatewayMessageType.CONTEXT_DESTROYED == message.getMessageType())
        {
            this.handleContextDestroyed((ContextDestroyed) message);
        }
    }

    public DefaultContextPeer(final GatewayConnection connection, final GatewayHandshaker handshaker)
    {
        this(connection, handshaker, GatewayAuthenticationProviderFactory.createProvider(null));
    }


    public DefaultContextPeer(GatewayConnection connection, GatewayHandshaker handshaker, GatewayAuthenticationProvider authenticationProvider)
    {
        super(connection, handshaker, authenticationProvider, Domain.GLOBAL);
        this.contexts = new ConcurrentHashMap<>();
        this.mx = new Object();
        this.elasticScheduler = Schedulers.newElastic("context-peer-elastic-scheduler");
    }

    private void handleContextAdded(final ContextAdded message)
    {
        final String contextId = message.getContextId();

        synchronized (mx)
        {
            // computeIfAbsent keeps an entry that already exists, such as one made locally. A new
            // entry starts in SUBSCRIBE with the announced id and creator, wired to the blocking
            // hooks.
            contexts.computeIfAbsent(message.getName(),
                name -> ContextData.added(name, contextId, message.getCreatorId(),
                    this::subscribeContextBlocking,
                    this::unsubscribeContextBlocking));
        }

        if (log.isDebugEnabled())
        {
            log.debug("Added Context[{}]: {}({}).", message.getPeerId(), message.getName(), contextId);
        }
    }

    private void handleContextUpdated(final ContextUpdated message)
    {
        final String contextId = message.getContextId();
        final Optional<ContextData> maybeContext;

        synchronized (mx)
        {
            // Linear search by id. exists() must be checked first, because contextId() throws on a
            // context that has no id yet.
            maybeContext = contexts.values()
                .stream()
                .filter(context -> context.exists() && Objects.equals(contextId, context.contextId()))
                .findAny();
        }

        // An update for an id that no registered context holds throws out of handleMessage.
        final ContextData context = maybeContext.orElseThrow(() -> new IllegalStateException(
                "received update for unknown context with id " + contextId));

        if (context.update(message.getUpdaterId(), message.getDelta()))
        {
            if (log.isDebugEnabled())
            {
                log.debug("Updated Context[{}]: {}({}).", message.getPeerId(), context.name(), context.contextId());
            }
        }
    }

    private void handleContextDestroyed(final ContextDestroyed message)
    {
    }


    @Override
    public Set<String> names()
    {
        // Read-only view of the live key set, so later additions and removals show through.
        return Collections.unmodifiableSet(contexts.keySet());
    }

    @Override
    public Mono<ContextSubscription> reset(final String contextName, final Map<String, Object> data)
    {
        // Joins or creates with data, then still sends a reset of the same data, so an existing
        // context's data is replaced as well.
        return ensureCreated(contextName, data, true)
            .flatMap(context -> updateContext(context, ContextDelta.reset(data)).thenReturn(context));
    }

    @Override
    public Mono<ContextSubscription> update(final String contextName, final Map<String, Object> defaultValue,
                                            final Map<String, Object> update)
    {
        return ensureCreated(contextName, defaultValue, false)
            .flatMap(context -> {
                // The delta is built against the local copy, which is only as current as the
                // deltas this context has received; this path does not subscribe.
                final ContextDelta.Builder delta = ContextDelta.from(context.data());
                update.forEach(delta::set);

                return updateContext(context, delta.update()).thenReturn(context);
            });
    }

    @Override
    public Mono<ContextSubscription> updatePaths(String contextName, Map<String, Object> defaultValue, Map<String, Object> updatePaths)
    {
        if (!gwIsUpdatePathsCapable)
        {
            // The supplier builds a new exception for each subscriber.
            return Mono.error(ContextPathsNotSupportedException::new);
        }
        return ensureCreated(contextName, defaultValue, false)
            .flatMap(context -> {
                final ContextDelta.Builder delta = ContextDelta.from(context.data());
                updatePaths.forEach(delta::setPath);

                return updateContext(context, delta.updatePaths()).thenReturn(context);
            });
    }

    @Override
    public Mono<ContextSubscription> subscribe(final String contextName, final Map<String, Object> contextData)
    {
        // The cast only widens the element type, because Mono is invariant.
        return ensureCreated(contextName, contextData, true)
            .map(s -> (ContextSubscription) s);
    }

    @Override
    protected Mono<Void> onHandshakeSuccess(WelcomeResponse welcome)
    {
        // Recorded before super and replay run, so updatePaths sees the new value once the
        // handshake completes.
        gwIsUpdatePathsCapable = supportsContext2(welcome);

        return super.onHandshakeSuccess(welcome).then(replay());
    }

    @Override
    protected void cleanup(boolean stop)
    {
        gwIsUpdatePathsCapable = false;
        super.cleanup(stop);
        if (stop)
        {
            // The scheduler survives reconnects and is disposed only on a final stop.
            elasticScheduler.dispose();
        }
    }

    private Mono<Void> replay()
    {
        if (contexts.isEmpty())
        {
            return Mono.empty();
        }

        // The unsubscribed filter flips SUBSCRIBED to SUBSCRIBE as a side effect, so only contexts
        // that were subscribed are re-created, each with its last local data and asking to
        // subscribe. For example, with A SUBSCRIBED and B in SUBSCRIBE, only A is sent, and A is
        // now in SUBSCRIBE. The create requests run concurrently.
        return peerId()
            .flatMapMany(peerId -> Flux.fromIterable(contexts.values())
                .filter(ContextData::unsubscribed)
                .flatMap(context -> createContext(peerId, context, context.data(), true)))
            .then();
    }

    private boolean supportsContext2(WelcomeResponse welcome)
    {
        // True when any advertised uri and version maps to Domain.CONTEXT.
        return welcome.getAvailableDomains().stream()
            .map((availableDomain) -> Domains.findDomain(availableDomain.getUri(), availableDomain.getVersion()))
            .anyMatch(domain -> domain == Domain.CONTEXT);
    }

    private Mono<ContextData> ensureCreated(final String contextName,
                                            @Nullable final Map<String, Object> contextData,
                                            final boolean subscribe)
    {
        return peerId().flatMap(peerId ->
        {
            final ContextData context;

            synchronized (mx)
            {
                // Done under mx so that concurrent callers for one name share a single
                // ContextData.
                context = contexts.computeIfAbsent(contextName,
                   name -> ContextData.create(name, this::subscribeContext, this::unsubscribeContext));
            }

            // contextData is sent only when the context is created; for an existing context it is
            // ignored.
            if (!context.exists())
            {
                return createContext(peerId, context, contextData, subscribe)
                    .thenReturn(context);
            }


            // The context has an id but no data yet, or was unsubscribed, so it is subscribed
            // again.
            if (subscribe && !context.received())
            {
                return subscribeContext(peerId, context).thenReturn(context);
            }

            return Mono.just(context);
        });
    }

    private void handleContextFailure(final ContextData context, final Throwable ex, final String action)
    {
        synchronized (mx)
        {
            // Two-argument remove drops the entry only if it is still this instance, so a newer
            // context registered under the same name is kept.
            contexts.remove(context.name(), context);
        }

        // Runs outside the lock. Only the first failure is logged, though fail is called every
        // time.
        if (context.fail(ex))
        {
            if (log.isDebugEnabled())
            {
                log.debug("Failed to {} context '{}'.", action, context.name(), ex);
            }
        }
    }

    private Mono<?> subscribeContextBlocking(ContextData context)
    {
        if (log.isDebugEnabled())
        {
            log.debug("Subscribing to context {} ({}) with a blocking operation.", context.name(), context.contextId());
        }

        // The request is subscribed and delivered on the elastic scheduler. With no outer
        // subscribeOn, the wait happens on the thread that subscribes to the returned Mono, which
        // is the one subscribing to the context's publisher.
        return Mono.fromCallable(() -> subscribeContext(context).subscribeOn(elasticScheduler)
            .publishOn(elasticScheduler)
            .blockOptional());
    }

    private Mono<?> subscribeContext(final ContextData context)
    {
        return peerId().flatMap(peerId -> subscribeContext(peerId, context));
    }

    private Mono<?> subscribeContext(final String peerId, final ContextData context)
    {
        final String contextName = context.name();
        // Callers reach this only once the context has an id; otherwise contextId throws before
        // any request is sent.
        final String contextId = context.contextId();

        log.debug("Sending 'subscribe-context' request for {}({}) from {}.", contextName, contextId, peerId);

        return sendRequest(requestId -> new SubscribeContext(peerId, requestId, contextId))
            .doOnNext(response ->
            {
                switch (response.getMessageType())
                {
                    case ERROR:
                    {
                        ErrorResponse error = (ErrorResponse) response;
                        // A gateway error arrives as a normal response, not an error signal, so it
                        // is routed to the failure handling here.
                        handleContextFailure(context, GatewayRequestException.forError(error), "subscribe");
                        break;
                    }
                    case SUBSCRIBED_CONTEXT:
                    {
                        SubscribedContext subscribedContext = (SubscribedContext) response;
                        // Marks the context SUBSCRIBED and emits the gateway's data as a reset.
                        handleSubscribedContext(peerId, context, subscribedContext);
                        break;
                    }
                    default:
                        log.error("failed to subscribe context");
                        break;
                }
            })
            .doOnError(ex -> handleContextFailure(context, ex, "subscribe"));
    }

    private Mono<?> unsubscribeContextBlocking(final ContextData context)
    {
        if (log.isDebugEnabled())
        {
            log.debug("Unsubscribing from context {} ({}) with a blocking operation.", context.name(), context.contextId());
        }

        // The wait itself is on the elastic scheduler too: the last subscriber may cancel on a
        // thread that must not block, such as the application's own.
        return Mono.fromCallable(() -> unsubscribeContext(context).subscribeOn(elasticScheduler)
            .publishOn(elasticScheduler)
            .blockOptional())
            .subscribeOn(elasticScheduler);
    }

    private Mono<?> unsubscribeContext(final ContextData context)
    {
        return peerId().flatMap(peerId -> unsubscribeContext(peerId, context));
    }

    private Mono<?> unsubscribeContext(final String peerId, final ContextData context)
    {
        final String contextName = context.name();
        final String contextId = context.contextId();

        log.debug("Sending 'unsubscribe-context' request for {}({}) with {}.", contextName, contextId, peerId);

        return sendRequest(requestId -> new UnsubscribeContext(peerId, requestId, contextId))
            .doOnNext(response ->
            {
                switch (response.getMessageType())
                {
                    case SUCCESS:
                        // Moves SUBSCRIBED back to SUBSCRIBE. received() then turns false, so a
                        // later subscribe call sends a new request, and replay skips this context.
                        handleUnsubscribedContext(context);
                        break;
                    case ERROR:
                    {
                        ErrorResponse error = (ErrorResponse) response;
                        handleContextFailure(context, GatewayRequestException.forError(error), "unsubscribe");
                        break;
                    }
                    default:
                        log.error("failed to unsubscribe context");
                        break;
                }
            })
            .doOnError(error -> handleContextFailure(context, error, "unsubscribe"));
    }

    private Mono<?> createContext(final String peerId, final ContextData context, @Nullable final Map<String, Object> data, final boolean subscribe)
    {
        final String contextName = context.name();

        log.debug("Sending 'create-context' request for '{}' from {}.", contextName, peerId);

        // The create request carries the initial data.
        return sendRequest(requestId -> new CreateContext(peerId, requestId, contextName, data, "retained"))
            .doOnError(error -> handleContextFailure(context, error, "create"))
            .doOnNext(response ->
            {
                switch (response.getMessageType())
                {
                    case ERROR:
                    {
                        ErrorResponse error = (ErrorResponse) response;
                        handleContextFailure(context, GatewayRequestException.forError(error), "create");
                        break;
                    }
                    case CONTEXT_CREATED:
                    {
                        ContextCreated contextCreated = (ContextCreated) response;
                        // Moves CREATE to SUBSCRIBE and stores the new id, which lets the
                        // delayUntil step below subscribe.
                        handleContextCreated(context, contextCreated);
                        break;
                    }
                    case SUBSCRIBED_CONTEXT:
                    {
                        SubscribedContext subscribed = (SubscribedContext) response;
                        // The context already existed on the gateway and the answer already
                        // subscribes, leaving the state SUBSCRIBED, so delayUntil sends nothing
                        // more.
                        handleSubscribedContext(peerId, context, subscribed);
                        break;
                    }
                    default:
                        log.error("failed to create context");
                        break;
                }
            })
            // Answered context-created, also on a replay: when asked to, subscribe before the
            // context is handed on, as its publisher may already have subscribers.
            .delayUntil(response -> subscribe && context.state() == ContextSubscription.State.SUBSCRIBE
                ? subscribeContext(peerId, context) : Mono.empty());
    }

    private Mono<Void> updateContext(final ContextData contextData, final ContextDelta delta)
    {
        return peerId()
            .flatMap(peerId -> updateContext(peerId, contextData, delta));
    }

    private Mono<Void> updateContext(final String peerId, final ContextData contextData, final ContextDelta delta)
    {
        if (log.isDebugEnabled())
        {
            log.debug("Sending 'update-context' request for '{}' from {}.", contextData.name(), peerId);
        }

        // The context must have an id here; ensureCreated runs before each call.
        return sendRequest(requestId -> new UpdateContext(peerId, requestId, contextData.contextId(), delta))
            .flatMap(response -> {
                switch (response.getMessageType())
                {
                    case SUCCESS:
                        // After the gateway accepts, the same delta is applied locally with this
                        // peer as updater, so publisher subscribers see their own changes too.
                        return Mono.fromRunnable(() ->
                        {
                            if (contextData.update(peerId, delta))
                            {
                                if (log.isDebugEnabled())
                                {
                                    log.debug("Updated Context[{}]: {}({}).", peerId, contextData.name(), contextData.contextId());
                                }
                            }
                        });
                    case ERROR:
                        ErrorResponse error = (ErrorResponse) response;
                        // Unlike create and subscribe, a rejected update only fails the returned
                        // Mono; the context stays registered.
                        return Mono.error(GatewayRequestException.forError(error));
                    default: return Mono.never();
                }
            });
    }

    /**
     * True only when the context moved out of CREATE here and took this id.
     */
    private boolean handleContextCreated(final ContextData context, final ContextCreated contextCreated)
    {
        final String contextId = contextCreated.getContextId();

        if (context.created(contextId))
        {
            if (log.isDebugEnabled())
            {
                log.debug("Created context[{}]: {}({}).", contextCreated.getPeerId(), context.name(), contextId);
            }

            return true;
        }

        return false;
    }

    private void handleSubscribedContext(final String peerId, final ContextData context,
                                         final SubscribedContext subscribedContext)
    {
        // This points that our request has been completed (either subscribed or created + subscribed)
        final String contextId = subscribedContext.getContextId();

        // Logs only on the first move into SUBSCRIBED; a repeat answer still refreshes the data.
        if (context.subscribed(peerId, contextId, subscribedContext.getData()))
        {
            if (log.isDebugEnabled())
            {
                log.debug("Subscribed context {}({}).", context.name(), contextId);
            }
        }
    }

    private void handleUnsubscribedContext(ContextData context)
    {
        // Logs only when the context was SUBSCRIBED.
        if (context.unsubscribed())
        {
            if (log.isDebugEnabled())
            {
                log.debug("Unsubscribed context {}({}).", context.name(), context.contextId());
            }
        }
    }

}
