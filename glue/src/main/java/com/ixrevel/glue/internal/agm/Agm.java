/*
 * Bridges a gateway peer's servers and methods to the Interop API. start subscribes to the peer,
 * and server and method changes are applied to a shared State in tasks on the scheduler, then
 * pushed to the registered subscribers. Discovery replays what is already known to a new
 * subscriber before adding it to the live set. getServers is the exception: it maps the peer's
 * servers directly. Invocation and streaming turn a ServerMethod's Instance back into its peer id
 * through State, call the peer, and fold the per-method outcomes into one result. Registration
 * turns a MethodDefinition into a gateway Method with a fresh id and flags, and wraps the peer's
 * key in a closeable handle.
 */
package com.ixrevel.glue.internal.agm;

import com.ixrevel.gateway.messages.agm.Method;
import com.ixrevel.glue.core.AsynchronousCloseable;
import com.ixrevel.glue.core.ReifiedType;
import com.ixrevel.glue.core.interop.Instance;
import com.ixrevel.glue.core.interop.Interop;
import com.ixrevel.glue.core.interop.InvocationOptions;
import com.ixrevel.glue.core.interop.InvocationType;
import com.ixrevel.glue.core.interop.MethodDefinition;
import com.ixrevel.glue.core.interop.MethodRegistration;
import com.ixrevel.glue.core.interop.ServerMethod;
import com.ixrevel.glue.core.interop.discovery.MethodSearch;
import com.ixrevel.glue.core.interop.discovery.Search;
import com.ixrevel.glue.core.interop.invoke.MethodInvocationHandler;
import com.ixrevel.glue.core.interop.invoke.MethodInvocationResult;
import com.ixrevel.glue.core.interop.stream.publish.StreamBranch;
import com.ixrevel.glue.core.interop.stream.publish.StreamConsumer;
import com.ixrevel.glue.core.interop.stream.publish.StreamProducer;
import com.ixrevel.glue.core.interop.stream.publish.StreamSubscriptionRequestHandler;
import com.ixrevel.glue.core.interop.stream.receive.StreamPublisher;
import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.CompletableFutures;
import com.ixrevel.glue.internal.core.Nullable;
import com.ixrevel.glue.internal.core.Optionals;
import com.ixrevel.glue.internal.core.Schedulers;
import com.ixrevel.glue.internal.gateway.StateSubscriber;
import com.ixrevel.glue.internal.gateway.agm.AgmPeer;
import com.ixrevel.glue.internal.gateway.agm.InvocationArgs;
import com.ixrevel.glue.internal.gateway.agm.MethodKey;
import com.ixrevel.glue.internal.gateway.agm.PeerData;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.Disposable;
import reactor.core.publisher.DirectProcessor;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.util.function.Tuple2;
import reactor.util.function.Tuples;

public class Agm implements Interop {

    /**
     * These are keys in a gateway Method's flags map: buildFlags writes them when a method is
     * registered, and method(Instance, Method) reads them back when a remote method is discovered.
     */
    private static final String STREAMING_FLAG_KEY = "streaming";
    private static final String METADATA_FLAG_KEY = "metadata";

    private static final Logger log = LoggerFactory.getLogger(Agm.class);

    private final AgmPeer peer;
    private final State state;
    /**
     * State is read and changed in tasks run on this scheduler: peer change callbacks, subscriber
     * registration and removal, and the caller lookups for incoming invocations.
     */
    private final Scheduler scheduler;

    public Agm(AgmPeer peer, Scheduler scheduler) {
        this.peer = Check.notNull(peer, "peer");
        this.scheduler = Check.notNull(scheduler, "scheduler");
        this.state = new State();
    }

    @Override
    public Instance instance() {
        // The local peer is described from its own PeerData, in the same way as remote servers.
        return instance(peer.peerData());
    }

    @Override
    public Collection<Instance> getServers(Predicate<Instance> instanceFilter) {
        // This reads the peer's server map rather than State. An IllegalArgumentException from
        // instance(PeerData) propagates here, whereas start() logs and skips it. Collecting to a
        // set drops equal instances.
        return peer.servers().values().stream()
                .map(Agm::instance)
                .filter(instanceFilter)
                .collect(Collectors.toSet());
    }

    @Override
    public CompletionStage<Collection<ServerMethod>> methods(Predicate<ServerMethod> methodFilter,
                                                             Duration timeout) {
        // With a nonzero timeout the answer comes from live discovery. The subscriber future
        // completes with the matches, or fails with TimeoutException when the timeout passes.
        if (!timeout.isZero()) {
            CollectingMethodSubscriber subscriber = new CollectingMethodSubscriber(methodFilter, timeout);
            // Once the subscriber future finishes, with methods or with a timeout, its
            // registration is closed so it stops receiving changes.
            methods(subscriber).thenAccept(registration -> subscriber.whenComplete((r, x) -> registration.closeAsync()));
            return subscriber;
        }
        // A zero timeout answers from the peer's current methods. If
        // Agm.method throws IllegalArgumentException for one entry, the exception escapes the
        // supplier instead of that entry being skipped.
        return CompletableFutures.supplySync(() -> methods(m -> true, Agm::method)
                .filter(methodFilter)
                .collect(Collectors.toList()));
    }

    /**
     * Each peer method that passes the filter is paired with its server Instance from State.
     * Methods whose server id is not in State, because the server is unknown or was rejected, are
     * dropped, so the stream can be shorter than the peer's map.
     */
    private <M> Stream<M> methods(Predicate<Method> filter, BiFunction<Instance, Method, M> mapper) {
        return peer.methods().entrySet().stream()
                .filter(e -> filter.test(e.getValue()))
                .flatMap(entry -> Optionals.stream(state.instance(entry.getKey().serverId())
                        .map(instance -> mapper.apply(instance, entry.getValue()))));
    }

    /**
     * A future that collects matching methods from a live subscription. It completes once the
     * backfill is over and at least one match exists: at backFillCompleted if the backfill already
     * matched, otherwise at the first match after it. With no match before the timeout it fails
     * with TimeoutException.
     */
    class CollectingMethodSubscriber extends CompletableFuture<Collection<ServerMethod>>
            implements Interop.ServerMethodSubscriber, CollectingSubscriber {

        private final Predicate<ServerMethod> methodFilter;
        private final List<ServerMethod> methods;
        private final Disposable timeoutTask;
        /**
         * This stays true until the replay of existing methods ends. While it is true, matches are
         * only collected, so the whole backfill lands in one result.
         */
        private boolean waitForBackFill;

        public CollectingMethodSubscriber(Predicate<ServerMethod> methodFilter, Duration timeout) {
            this.methods = new ArrayList<>();
            this.waitForBackFill = true;
            this.methodFilter = methodFilter;
            timeoutTask = scheduler.schedule(
                    () -> completeExceptionally(new TimeoutException()),
                    timeout.toMillis(),
                    TimeUnit.MILLISECONDS);
            // The timer is disposed on any completion, including an external complete or cancel.
            whenComplete((r, x) -> timeoutTask.dispose());
        }

        /**
         * Example: if the backfill yields two matches, backFillCompleted completes with both. If
         * it yields none, the first matching onAdded after it completes with a one-element list.
         */
        @Override
        public void onAdded(ServerMethod method) {
            if (methodFilter.test(method)) {
                methods.add(method);
                if (!waitForBackFill) {
                    cancelTimeoutAndComplete();
                }
            }
        }

        @Override
        public void backFillCompleted() {
            waitForBackFill = false;
            if (!methods.isEmpty()) {
                cancelTimeoutAndComplete();
            }
        }

        private void cancelTimeoutAndComplete() {
            timeoutTask.dispose();
            // A copy, so matches added before the subscription is closed do not change the result.
            complete(new ArrayList<>(methods));
        }
    }

    @Override
    public CompletionStage<AsynchronousCloseable> methods(ServerMethodSubscriber subscriber) {
        return Mono.<AsynchronousCloseable>create(sink -> {
                    try {
                        // Current methods are replayed through onAdded before the subscriber joins
                        // methodSubscribers. backFillCompleted then tells a collecting subscriber
                        // that the replay is over. subscribeOn makes this whole lambda run on the
                        // scheduler.
                        state.methods.values().forEach(subscriber::onAdded);
                        if (subscriber instanceof CollectingSubscriber) {
                            ((CollectingSubscriber) subscriber).backFillCompleted();
                        }
                        state.methodSubscribers.add(subscriber);
                        sink.success(new AsynchronousCloseable() {
                            private final CompletableFuture<Void> closeFuture = new CompletableFuture<>();

                            @Override
                            public CompletionStage<Void> onClose() {
                                return closeFuture;
                            }

                            @Override
                            public CompletionStage<Void> closeAsync() {
                                // Removal is scheduled rather than done inline, so the subscriber
                                // set changes on the scheduler, like the notifications that
                                // iterate it. The returned future completes after the removal.
                                scheduler.schedule(() -> {
                                    state.methodSubscribers.remove(subscriber);
                                    closeFuture.complete(null);
                                });
                                return closeFuture;
                            }
                        });
                    } catch (Exception e) {
                        // An exception thrown by a subscriber during the replay fails the returned
                        // future instead of escaping into the scheduler.
                        sink.error(e);
                    }
                }).subscribeOn(scheduler)
                .toFuture();
    }

    @Override
    public CompletionStage<AsynchronousCloseable> servers(InstanceSubscriber subscriber) {
        CompletableFuture<AsynchronousCloseable> future = new CompletableFuture<>();
        // This follows the same pattern as methods(subscriber) without Reactor: replay
        // getServers(), signal the end of the backfill, then join instanceSubscribers, all in one
        // scheduler task.
        scheduler.schedule(() -> {
            try {
                getServers().forEach(subscriber::onAdded);
                if (subscriber instanceof CollectingSubscriber) {
                    ((CollectingSubscriber) subscriber).backFillCompleted();
                }
                state.instanceSubscribers.add(subscriber);

                AsynchronousCloseable unregister = new AsynchronousCloseable() {
                    private final CompletableFuture<Void> closeFuture = new CompletableFuture<>();

                    @Override
                    public CompletionStage<Void> onClose() {
                        return closeFuture;
                    }

                    @Override
                    public CompletionStage<Void> closeAsync() {
                        scheduler.schedule(() -> {
                            state.instanceSubscribers.remove(subscriber);
                            closeFuture.complete(null);
                        });
                        return closeFuture;
                    }
                };

                future.complete(unregister);
            } catch (Exception e) {
                future.completeExceptionally(e);
            }
        });
        return future;
    }

    /**
     * Converts a discovered gateway Method into a ServerMethod for its server. Missing flags count
     * as an empty map, the metadata flag is passed as is (null when absent), and streaming
     * defaults to false. An IllegalArgumentException from the builder is logged and rethrown, so
     * each caller decides whether to skip the method.
     */
    private static ServerMethod method(Instance server, Method method) {
        try {
            Map<String, Object> flags = Optional.ofNullable(method.getFlags()).orElseGet(Collections::emptyMap);
            return ServerMethod.builder(server, method.getName())
                    .withId(method.getId())
                    .withObjectTypes(method.getObjectTypes())
                    .withMetadata((Map<String, Object>) flags.get(METADATA_FLAG_KEY))
                    .withDescription(method.getDescription())
                    .withDisplayName(method.getDisplayName())
                    .withSignature(method.getInputSignature(), method.getResultSignature())
                    .withSupportsStreaming((Boolean) flags.getOrDefault(STREAMING_FLAG_KEY, false))
                    .build();
        } catch (IllegalArgumentException e) {
            log.warn("ignoring invalid method from {}: {}", server, method);
            throw e;
        }
    }

    @Override
    public CompletionStage<MethodInvocationResult<Map<String, Object>>> invoke(String name, Map<String, Object> arg) {
        // Search for up to 30 s and invoke with a 30 s timeout. The search is closed before the
        // result is handed back, and also when the search or the invocation fails.
        MethodSearch<Map<String, Object>> search = Search.method(ReifiedType.OBJECT_MAP)
                .name(name)
                .in(this, Schedulers.scheduler(this.scheduler), Duration.ofSeconds(30));
        return search.invoke(arg, InvocationOptions.builder().invocationTimeout(Duration.ofSeconds(30)).build())
                .whenComplete((result, error) -> {
                    if (error != null) {
                        search.closeAsync();
                    }
                })
                .thenCompose(result -> search.closeAsync()
                        .thenApply(close -> result));
    }

    /**
     * stop relies on the two subscriptions set here. Until this runs, State is empty, so discovery
     * finds nothing and invoke drops every method because no server id can be resolved.
     */
    public void start() {
        state.serversSubscription = peer.servers(new StateSubscriber<String, PeerData>() {
            @Override
            public void onAdded(String id, PeerData data) {
                scheduler.schedule(() -> {
                    Instance instance;
                    try {
                        // Peers whose data the Instance builder rejects are logged and left out of
                        // State, so their methods are later ignored as coming from an unknown
                        // server.
                        instance = Agm.instance(data);
                    } catch (IllegalArgumentException e) {
                        log.warn("Received peer with invalid data {}", data, e);
                        return;
                    }
                    // Both directions are stored. serversById resolves the peer ids in method and
                    // caller events, and servers resolves an Instance back to its id for invoke
                    // and stream.
                    state.serversById.put(id, instance);
                    state.servers.put(instance, id);
                    state.instanceSubscribers.forEach(subscriber -> subscriber.onAdded(instance));
                });
            }

            @Override
            public void onRemoved(String id) {
                scheduler.schedule(() -> {
                    // The lookup by id has to come before the serversById removal below. Otherwise
                    // the Instance could not be found, to drop it from servers and report it to
                    // subscribers.
                    state.instance(id).ifPresent(instance -> {
                        state.servers.remove(instance);
                        state.instanceSubscribers.forEach(subscriber -> subscriber.onRemoved(instance));
                    });
                    state.serversById.remove(id);
                });
            }
        });

        state.methodsSubscription = peer.methods(new StateSubscriber<MethodKey, Method>() {
            @Override
            public void onAdded(MethodKey key, Method method) {
                // A method key without a method id is logged and ignored at once. Otherwise the
                // server lookup runs in a scheduler task, so it sees State as changed by the
                // server tasks that have already run.
                Optionals.ifPresentOrElse(key.methodId(),
                        methodId -> scheduler.schedule(() -> Optionals.ifPresentOrElse(state.instance(key.serverId()),
                                instance -> {
                                    ServerMethod serverMethod = Agm.method(instance, method);
                                    // Entries are keyed by instance and method id, and onRemoved
                                    // rebuilds the same key to find the entry.
                                    state.methods.put(new ServerMethodKey(instance, methodId), serverMethod);
                                    state.methodSubscribers.forEach(subscriber -> subscriber.onAdded(serverMethod));
                                },
                                () -> log.warn("ignoring method for {} from unknown server - {}", key, method))),
                        () -> log.warn("ignoring method for {} without id - {}", key, method));
            }

            @Override
            public void onRemoved(MethodKey key) {
                // Subscribers get onRemoved only when a method was actually stored under the key.
                // Map.remove returns null otherwise, which leaves the Optional empty.
                key.methodId().ifPresent(methodId -> scheduler.schedule(
                        () -> state.instance(key.serverId()).map(instance -> state.methods.remove(new ServerMethodKey(instance, methodId)))
                                .ifPresent(removed -> state.methodSubscribers.forEach(subscriber -> subscriber.onRemoved(removed)))));
            }
        });
    }

    /**
     * Disposes both peer subscriptions and clears their maps. It needs start() to have run first,
     * since the subscription fields are set only there.
     */
    public void stop() {
        state.methodsSubscription.dispose();
        state.methods.clear();
        state.serversSubscription.dispose();
        state.servers.clear();
    }

    /**
     * Discovery state shared by the peer callbacks, subscriber registration, invocation and the
     * registration handlers. Each collection keeps insertion order, so replays to new subscribers
     * follow arrival order.
     */
    private class State {
        private final Set<ServerMethodSubscriber> methodSubscribers = new LinkedHashSet<>();
        private final Map<ServerMethodKey, ServerMethod> methods = new LinkedHashMap<>();
        private Disposable methodsSubscription;

        private final Set<InstanceSubscriber> instanceSubscribers = new LinkedHashSet<>();
        private final Map<String, Instance> serversById = new LinkedHashMap<>();
        private final Map<Instance, String> servers = new LinkedHashMap<>();
        private Disposable serversSubscription;

        /**
         * invoke and stream0 use this to turn a ServerMethod's Instance into the peer id the
         * gateway needs. It is empty when the server has gone or was never accepted.
         */
        Optional<String> server(Instance instance) {
            return Optional.ofNullable(servers.get(instance));
        }

        Optional<Instance> instance(String id) {
            return Optional.ofNullable(serversById.get(id));
        }
    }

    /**
     * Builds an Instance from PeerData under its id. Identity values are put after metadata, so
     * identity wins on a shared key, and the key process is renamed to pid. Example: metadata
     * {process=12, region=x} and identity {process=34} give pid=34 and region=x.
     */
    static Instance instance(PeerData data) {
        Instance.Builder instance = new Instance.Builder(data.id()) {
        };

        HashMap<String, Object> values = new HashMap<>();
        values.putAll(data.metadata());
        values.putAll(data.identity());

        values.forEach((name, value) -> {
            switch (name) {
                case "process":
                    instance.with("pid", value);
                    break;
                default:
                    instance.with(name, value);
            }
        });

        return instance.build();
    }

    /**
     * Builds a gateway Method from a definition with a new random id, so registering one
     * definition twice yields two distinct ids. Object types are copied into a new list.
     */
    static Method method(MethodDefinition definition, boolean streaming) {
        Map<String, Object> flags = buildFlags(streaming, definition.getMetadata());
        return Method.builder()
                .id(nextMethodId())
                .name(definition.getName())
                .displayName(definition.getDisplayName())
                .description(definition.getDescription())
                .objectTypes(new ArrayList<>(definition.getObjectTypes()))
                .inputSignature(definition.getAccepts())
                .resultSignature(definition.getReturns())
                .flags(flags)
                .build();
    }

    /**
     * Each key is added only when it applies, and the map is sized to exactly that count with load
     * factor 1. Example: streaming true with empty metadata gives {streaming=true}; streaming
     * false with metadata {a=1} gives {metadata={a=1}}; neither gives an empty map.
     */
    private static Map<String, Object> buildFlags(boolean streaming, Map<String, Object> metadata) {
        boolean hasMetadata = !metadata.isEmpty();
        Map<String, Object> flags = new HashMap<>((streaming ? 1 : 0) + (hasMetadata ? 1 : 0), 1F);
        if (streaming) {
            flags.put(STREAMING_FLAG_KEY, true);
        }
        if (hasMetadata) {
            flags.put(METADATA_FLAG_KEY, metadata);
        }
        return flags;
    }

    private static String nextMethodId() {
        return UUID.randomUUID().toString();
    }

    @Override
    public <T, R> CompletionStage<MethodInvocationResult<R>> invoke(Collection<ServerMethod> methods, T arg,
                                                                    InvocationOptions options, ReifiedType<R> returnType) {
        // Each given method whose server is in State is invoked; methods on unknown servers are
        // dropped without a response. arg must be a Map<String, Object>, because it is cast for
        // the gateway call. With no usable method, reduceWith still emits its fresh builder, so
        // the result is built from no responses.
        Flux<Tuple2<ServerMethod, MethodKey>> methodsFlux = Flux.fromArray(methods.toArray(new ServerMethod[0]))
                .publishOn(scheduler)
                .flatMap(serverMethod -> Mono.justOrEmpty(state.server(serverMethod.getInstance()))
                        .map(id -> Tuples.of(serverMethod, MethodKey.of(id, serverMethod.getId()))));

        Mono<AgmMethodInvocationResult.Builder<?>> builderMono;

        // Fire-and-forget reports Started once the peer's fire completes, or a failure that
        // carries the error. No timeout applies on this path.
        if (options.getInvocationType() == InvocationType.FIRE_AND_FORGET) {
            builderMono = methodsFlux.flatMap(t2 -> {
                        MethodKey key = t2.getT2();
                        ServerMethod method = t2.getT1();
                        log.debug("firing {} with arg {}", method, arg);
                        return peer.fire(key.invokeWith((Map<String, Object>) arg))
                                .then(Mono.fromSupplier(() -> AgmInvocationResponse.started(method)))
                                .onErrorResume(error -> Mono.just(AgmInvocationResponse.failure(method, error)));
                    })
                    .reduceWith(AgmMethodInvocationResult.FireAndForgetBuilder::new, AgmMethodInvocationResult.Builder::add);
        } else {
            builderMono = methodsFlux.flatMap(t2 -> {
                        MethodKey key = t2.getT2();
                        ServerMethod method = t2.getT1();
                        log.debug("calling {} with arg {}", method, arg);
                        Mono<Map<String, Object>> call = peer.call(key.invokeWith((Map<String, Object>) arg));
                        Duration timeout = options.getInvocationTimeout();
                        // A zero invocation timeout means no timeout at all. The TimeoutException
                        // handler must come before the general one, or timeouts would be reported
                        // as plain failures.
                        return (timeout.isZero() ? call : call.timeout(timeout, scheduler))
                                .map(returned -> AgmInvocationResponse.success(method, returned))
                                .onErrorResume(TimeoutException.class, error -> Mono.just(AgmInvocationResponse.timeout(method, error)))
                                .onErrorResume(error -> Mono.just(AgmInvocationResponse.failure(method, error)));
                    })
                    .reduceWith(AgmMethodInvocationResult.CallBuilder::new, AgmMethodInvocationResult.Builder::add);
        }

        return builderMono
                .map(builder -> {
                    return (MethodInvocationResult<R>) (MethodInvocationResult) builder.build();
                })
                .toFuture();
    }

    @Override
    public <T, R> CompletionStage<StreamPublisher<R>> stream(ServerMethod method, T arg, ReifiedType<R> eventType) {
        return stream0(method, arg, eventType).toFuture();
    }

    @Override
    public <T, R> CompletionStage<StreamPublisher<R>> stream(String method, T arg, ReifiedType<R> returnType) {
        MethodSearch<R> search = Search.method(returnType)
                .supportsStreaming(true)
                .name(method)
                .in(this, Schedulers.scheduler(this.scheduler), Duration.ofSeconds(30));
        // This uses the same search lifecycle as invoke(name, arg), limited to methods that
        // support streaming.
        return search.stream(arg)
                .whenComplete((result, error) -> {
                    if (error != null) {
                        search.closeAsync();
                    }
                })
                .thenCompose(result -> search.closeAsync()
                        .thenApply(close -> result));
    }

    private <T, R> Mono<StreamPublisher<R>> stream0(ServerMethod method, T arg, ReifiedType<R> returnType) {
        // If the method's server is unknown the Mono is empty, and the returned future completes
        // with null. The subscription is made on the scheduler, where the peer's replies and
        // events are handled, so the subscriber is attached before any event can reach it.
        return Mono.just(Check.notNull(method, "method"))
                .publishOn(scheduler)
                .flatMap(serverMethod -> Mono.justOrEmpty(state.server(serverMethod.getInstance()))
                        .map(serverId -> peer.subscribe(InvocationArgs.of(serverId, serverMethod.getId(), (Map<String, Object>) arg))
                                .subscribeOn(scheduler))
                        .map(m -> new AgmStreamPublisher<>(serverMethod, m)));
    }

    @Override
    public <T, R> CompletableFuture<MethodRegistration> registerAsync(MethodDefinition definition, MethodInvocationHandler<T, R> handler) {
        return registerMethod(method(definition, false), handler);
    }

    /**
     * Each incoming call looks up its caller on the scheduler and fails with InvalidPeerException
     * if the caller's id is not in State, so the handler sees only known callers. A handler future
     * that completes with null gives an empty Mono, which becomes an empty map.
     */
    public <T, R> CompletableFuture<MethodRegistration> registerMethod(Method definition, MethodInvocationHandler<T, R> handler) {
        return peer.register(definition, (arg, callerId) -> Mono.fromSupplier(() -> state.instance(callerId)
                        .orElseThrow(invalidCaller(callerId)))
                .subscribeOn(scheduler)
                .flatMap(caller -> Mono.fromCompletionStage(() -> {
                    log.debug("received method invocation request for {} from {} with {}", definition, caller, arg);
                    return handler.handle((T) arg, caller);
                }))
                .map(v -> (Map<String, Object>) v)
                .switchIfEmpty(Mono.fromSupplier(Collections::emptyMap)))
                .<MethodRegistration>map(key -> new MethodRegistration() {
                    // Completes when unregistering finishes, or with the unregister error if it
                    // fails.
                    private final CompletableFuture<Void> future = new CompletableFuture<>();
                    private final Mono<Void> unregister = peer.unregister(key.methodId().get());

                    @Override
                    public CompletionStage<Void> onClose() {
                        return future;
                    }

                    @Override
                    public CompletionStage<Void> closeAsync() {

                        // toFuture subscribes to the unregister Mono on each closeAsync call, and
                        // the handle's future mirrors that outcome.
                        CompletableFuture<Void> unregisterFuture = unregister.toFuture();
                        unregisterFuture.whenComplete((r, x) -> {
                            if (x != null) {
                                future.completeExceptionally(x);
                            } else {
                                future.complete(null);
                            }
                        });
                        return future;
                    }
                }).toFuture();
    }

    private static Supplier<AgmPeer.InvalidPeerException> invalidCaller(String callerId) {
        return () -> new AgmPeer.InvalidPeerException("Invalid caller", callerId);
    }

    @Override
    public <T> CompletableFuture<StreamProducer> register(MethodDefinition definition,
                                                          StreamSubscriptionRequestHandler<T> handler) {
        // The processor is shared between send, which pushes events, and data(), which splits them
        // by branch for the peer. A DirectProcessor keeps no buffer, so it passes on only what
        // arrives while something is subscribed.
        DirectProcessor<StreamEvent> processor = DirectProcessor.create();
        AgmStreamHandler<T> agmHandler = new AgmStreamHandler<>(scheduler, handler, processor);
        return peer.register(method(definition, true), new AgmPeer.StreamHandler() {
            @Override
            public Flux<AgmPeer.StreamFlux<Tuple2<Map<String, Object>, CompletableFuture<Void>>>> data() {
                // Events are grouped by branch, and each group becomes a branch stream named after
                // its key. Each item pairs the data with its StreamEvent, the
                // CompletableFuture<Void> that send waits on.
                return processor.groupBy(e -> AgmStreamBranch.of(e.branch), e -> e)
                        .map(gf -> AgmPeer.StreamFlux
                                .branchStream(Optional.ofNullable(gf.key())
                                        .map(AgmStreamBranch::name)
                                        .orElse(null), gf.map(e -> Tuples.of(e.data, e))));
            }

            @Override
            public Mono<AgmPeer.StreamFlux<Map<String, Object>>> accept(Map<String, Object> args, String caller) {
                // The caller is looked up on the scheduler, after the peer-added events received
                // before this request. An unknown caller yields an empty Mono and the handler is
                // not consulted.
                return Mono.defer(() -> Mono.justOrEmpty(state.instance(caller))).subscribeOn(scheduler)
                        .flatMap(instance -> agmHandler.handle(args, instance))
                        .map(t2 -> AgmPeer.StreamFlux
                                .branchStream(t2.getT1().orElse(null), t2.getT2()));
            }
        }).<StreamProducer>map(key -> new StreamProducer() {
            private final CompletableFuture<Void> onClose = new CompletableFuture<>();
            private final Map<String, StreamBranch> branches = agmHandler.getBranches();

            @Override
            public CompletionStage<Void> onClose() {
                return onClose;
            }

            @Override
            public CompletionStage<Void> closeAsync() {
                // The returned onClose completes with the peer's unregister outcome. Calling
                // toFuture is what subscribes and starts the unregister.
                peer.unregister(key.methodId().orElse(null))
                        .doOnSuccess(onClose::complete)
                        .doOnError(onClose::completeExceptionally)
                        .toFuture();
                return onClose;
            }

            @Override
            public <D> CompletionStage<?> send(D d, @Nullable String... branches) {
                Map<String, Object> data = (Map<String, Object>) d;
                // A null array becomes one null entry, so a single event with a null branch is
                // sent.
                if (branches == null) {
                    branches = new String[1];
                }
                // An empty array fans the data out to every branch the handler knows, one
                // StreamEvent each; for example, branches a and b give two events. The returned
                // future completes when all of those events complete.
                if (branches.length == 0) {
                    return CompletableFuture.allOf(agmHandler.getBranches().keySet().stream()
                            .map(branch -> {
                                StreamEvent event = new StreamEvent(branch, data);
                                processor.onNext(event);
                                return event;
                            }).toArray(CompletableFuture[]::new));
                }
                return CompletableFuture.allOf(Arrays.stream(branches)
                        .map(branch -> {
                            StreamEvent event = new StreamEvent(branch, data);
                            processor.onNext(event);
                            return event;
                        }).toArray(CompletableFuture[]::new));
            }

            @Override
            public Map<String, StreamBranch> getBranches() {
                // Returns a read-only view over the branch map captured when the producer was
                // created.
                return Collections.unmodifiableMap(branches);
            }

            @Override
            public List<StreamConsumer<?>> getConsumers() {
                // Flattens the consumers of all branches into a new list at call time.
                List<StreamConsumer<?>> consumers = new ArrayList<>();
                branches.values().stream()
                        .map(StreamBranch::getConsumers)
                        .forEach(consumers::addAll);
                return consumers;
            }
        }).toFuture();
    }

    /**
     * One item pushed through the processor. It is also the future that send combines with allOf,
     * so its completion is what send's result waits for.
     */
    static class StreamEvent extends CompletableFuture<Void> {
        @Nullable
        private final String branch;
        private final Map<String, Object> data;

        StreamEvent(@Nullable String branch, Map<String, Object> data) {
            this.branch = branch;
            this.data = data;
        }
    }

    /**
     * Marks subscribers that want to know when the replay of existing entries ends. methods and
     * servers call backFillCompleted only on subscribers that implement it.
     */
    interface CollectingSubscriber {
        void backFillCompleted();
    }
}
