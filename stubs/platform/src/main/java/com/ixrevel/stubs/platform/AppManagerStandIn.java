/*
 * Keeps application definitions (read from the settings' applications list, then added or replaced
 * through RegisterApplication) and running instances under one lock, and serves them through
 * interop methods that start() registers. Each change is pushed as a one-item event on the OnEvent
 * stream, and each new subscriber first gets a snapshot of all definitions and instances. Until
 * start() has registered that stream, emit drops events. A started instance is launched through
 * its owner's factory method for childWindow definitions, else through an added launcher. An
 * instance is dropped when the interop server it registered with goes away.
 */
package com.ixrevel.stubs.platform;

import com.ixrevel.glue.core.AsynchronousCloseable;
import com.ixrevel.glue.core.ReifiedType;
import com.ixrevel.glue.core.interop.Instance;
import com.ixrevel.glue.core.interop.Interop;
import com.ixrevel.glue.core.interop.InvocationOptions;
import com.ixrevel.glue.core.interop.MethodDefinition;
import com.ixrevel.glue.core.interop.stream.publish.StreamProducer;
import com.ixrevel.glue.core.interop.stream.publish.StreamSubscriptionRequestHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

/**
 * Stands in for the desktop platform's application manager: the applications it can start (the
 * {@code applications} list of the settings file platform.conf, plus those applications register),
 * their instances, the T42.ACS.* methods and the T42.ACS.OnEvent stream. Definitions are kept as
 * written ({@code name, title, hidden, customProperties, intents, ...}) and reported on the stream
 * under the platform's keys ({@code Name, Title, IsHidden, UserProperties, Intents, ...}).
 */
public final class AppManagerStandIn {

    private static final InvocationOptions CALL = InvocationOptions.builder().invocationTimeout(Duration.ofSeconds(30)).build();

    private final Platform platform;
    private final Map<String, Map<String, Object>> apps = new LinkedHashMap<>();
    private final Map<String, Instance> owners = new ConcurrentHashMap<>();
    private final Map<String, Running> instances = new LinkedHashMap<>();
    private final Map<String, Function<Map<String, Object>, CompletionStage<?>>> launchers = new ConcurrentHashMap<>();
    private volatile StreamProducer events;

    public AppManagerStandIn(Platform platform) {
        this.platform = platform;
        for (Object app : platform.settings().getList("applications").unwrapped()) {
            Map<String, Object> definition = new LinkedHashMap<>((Map<String, Object>) app);
            apps.put((String) definition.get("name"), definition);
        }
    }

    public CompletionStage<?> start() {
        Interop interop = platform.glue().interop();
        interop.servers(new Interop.InstanceSubscriber() {
            @Override
            public void onRemoved(Instance server) {
                synchronized (AppManagerStandIn.this) {
                    instances.values().stream().filter(i -> server.equals(i.server)).collect(Collectors.toList()).forEach(i -> stopped(i));
                }
            }
        });
        return CompletableFuture.allOf(
            interop.register(MethodDefinition.forName("T42.ACS.OnEvent"), StreamSubscriptionRequestHandler.<Map<String, Object>>accept()
                .onAdded(consumer -> {
                    synchronized (this) {
                        consumer.send(snapshot());
                    }
                })).thenAccept(producer -> events = producer).toCompletableFuture(),
            register("T42.ACS.GetApplications", (arg, caller) -> now(() -> Map.of("applications", new ArrayList<>(applications().values())))),
            register("T42.ACS.RegisterApplication", (arg, caller) -> now(() -> registerApplication((Map<String, Object>) arg.get("appDefinition"), caller))),
            register("T42.ACS.UnregisterApplication", (arg, caller) -> now(() -> unregisterApplication((String) arg.get("appName")))),
            register("T42.ACS.RegisterInstance", (arg, caller) -> now(() -> registerInstance((String) arg.get("appName"), (String) arg.get("correlationId"), caller))),
            register("T42.ACS.StartApplication", (arg, caller) -> startInstance((String) arg.get("Name"), (Map<String, Object>) arg.get("Context"), (Map<String, Object>) arg.get("Options"))),
            register("T42.ACS.StopApplication", (arg, caller) -> now(() -> stop((String) arg.get("Id")))),
            register("T42.ACS.Shutdown", (arg, caller) -> shutdown(false, caller)),
            register("T42.ACS.Restart", (arg, caller) -> shutdown(true, caller)),
            register("T42.ACS.OnClientConnected", (arg, caller) -> now(() -> startingContext((String) caller.get("instance")))));
    }

    /** The applications it can start, by name, as written (read-only copies). */
    public synchronized Map<String, Map<String, Object>> applications() {
        Map<String, Map<String, Object>> copy = new LinkedHashMap<>();
        apps.forEach((name, definition) -> copy.put(name, Collections.unmodifiableMap(new LinkedHashMap<>(definition))));
        return copy;
    }

    /** The running instances: {Id, Name, Context, Options, Server (its interop peer, once known)}. */
    public synchronized List<Map<String, Object>> instances() {
        return instances.values().stream().map(Running::view).collect(Collectors.toList());
    }

    /** Calls {@code launcher} with {Id, Name, Context, Options} whenever an instance of {@code appName} is started. */
    public void addLauncher(String appName, Function<Map<String, Object>, CompletionStage<?>> launcher) {
        launchers.put(appName, launcher);
    }

    /**
     * Starts {@code name} as a new instance, as T42.ACS.StartApplication does: a child application of a
     * factory through its owner's T42.AppFactory.StartApplication, else through its launcher if any;
     * completes with {Id, Name}.
     */
    public CompletionStage<Map<String, Object>> startInstance(String name, Map<String, Object> context, Map<String, Object> options) {
        Running instance;
        Instance owner;
        synchronized (this) {
            Map<String, Object> definition = apps.get(name);
            if (definition == null) {
                return CompletableFuture.failedFuture(new IllegalArgumentException("unknown application " + name));
            }
            instance = new Running(UUID.randomUUID().toString(), name, context == null ? Map.of() : context, options == null ? Map.of() : options);
            instances.put(instance.id, instance);
            emit("OnApplicationStarted", instance.item());
            owner = "childWindow".equals(definition.get("type")) ? owners.get(name) : null;
        }
        Function<Map<String, Object>, CompletionStage<?>> launcher = launchers.get(name);
        CompletionStage<?> started = owner != null ? fromFactory(owner, instance)
            : launcher != null ? launcher.apply(instance.args()) : CompletableFuture.completedFuture(null);
        return started.handle((launched, x) -> {
            if (x != null) {
                stopped(instance);
                throw x instanceof CompletionException ? (CompletionException) x : new CompletionException(x);
            }
            instance.launched = launched;
            return Map.of("Id", instance.id, "Name", name);
        });
    }

    private CompletionStage<?> fromFactory(Instance owner, Running instance) {
        Interop interop = platform.glue().interop();
        Map<String, Object> state = startingContext(instance);
        return interop.methods(m -> "T42.AppFactory.StartApplication".equals(m.getDefinition().getName()) && owner.equals(m.getInstance()), Duration.ZERO)
            .thenCompose(methods -> interop.invoke(methods.stream().limit(1).collect(Collectors.toList()),
                Map.of("command", "start", "application", instance.name, "state", state), CALL, ReifiedType.OBJECT_MAP))
            .thenApply(result -> {
                String failure = !result.iterator().hasNext() ? "its owner is gone" : !result.getStatus().isSuccess() ? result.getStatus().message().orElse("failed")
                    : "pending".equals(result.getReturned().map(r -> r.get("status")).orElse(null)) ? null : String.valueOf(result.getReturned().map(r -> r.get("message")).orElse(""));
                if (failure != null) {
                    throw new IllegalStateException("the factory did not start " + instance.name + ": " + failure);
                }
                return null;
            });
    }

    private synchronized Map<String, Object> registerApplication(Map<String, Object> appDefinition, Instance caller) {
        Map<String, Object> definition = new LinkedHashMap<>(appDefinition);
        String name = Objects.requireNonNull((String) definition.get("name"), "appDefinition.name");
        boolean known = apps.put(name, definition) != null;
        owners.put(name, caller);
        emit(known ? "OnApplicationChanged" : "OnApplicationAdded", reported(definition));
        return Map.of();
    }

    private synchronized Map<String, Object> unregisterApplication(String name) {
        if (apps.remove(name) == null) {
            throw new IllegalArgumentException("unknown application " + name);
        }
        owners.remove(name);
        instances.values().removeIf(i -> i.name.equals(name));
        emit("OnApplicationRemoved", Map.of("Name", name));
        return Map.of();
    }

    /**
     * The instance named by correlationId, else the caller's started instance (its identity instance), else the one
     * the caller serves already, else a new one; the caller serves it.
     */
    private synchronized Map<String, Object> registerInstance(String name, String correlationId, Instance caller) {
        if (!apps.containsKey(name)) {
            throw new IllegalArgumentException("unknown application " + name);
        }
        String id = correlationId != null ? correlationId : (String) caller.get("instance");
        Running instance = id != null ? instances.get(id)
            : instances.values().stream().filter(i -> i.name.equals(name) && caller.equals(i.server)).findFirst().orElse(null);
        boolean started = instance == null;
        if (started) {
            instance = new Running(id != null ? id : UUID.randomUUID().toString(), name, Map.of(), Map.of());
            instances.put(instance.id, instance);
        }
        instance.server = caller;
        emit(started ? "OnApplicationStarted" : "OnApplicationAgmServerReady", instance.item());
        return Map.of("instanceId", instance.id);
    }

    private Map<String, Object> stop(String id) {
        Running instance;
        synchronized (this) {
            instance = instances.get(id);
            if (instance == null) {
                throw new IllegalArgumentException("unknown instance " + id);
            }
            stopped(instance);
        }
        if (instance.launched instanceof AsynchronousCloseable) {
            ((AsynchronousCloseable) instance.launched).closeAsync();
        }
        return Map.of();
    }

    private synchronized void stopped(Running instance) {
        if (instances.remove(instance.id) != null) {
            emit("OnApplicationStopped", Map.of("Name", instance.name, "Id", instance.id));
        }
    }

    /** Asks every application through T42.ACS.OnGDShutdown; unless one prevents it, tells every one through T42.ACS.OnShutdown. */
    private CompletionStage<Map<String, Object>> shutdown(boolean restarting, Instance initiator) {
        return invokeAll("T42.ACS.OnGDShutdown", Map.of("restarting", restarting, "initiator", server(initiator)))
            .thenCompose(votes -> {
                boolean prevent = votes.stream().anyMatch(vote -> Boolean.TRUE.equals(vote.get("prevent")));
                return (prevent ? CompletableFuture.completedFuture(votes) : invokeAll("T42.ACS.OnShutdown", Map.of()))
                    .thenApply(x -> Map.of("prevent", prevent));
            });
    }

    private CompletionStage<List<Map<String, Object>>> invokeAll(String name, Map<String, Object> arg) {
        Interop interop = platform.glue().interop();
        return interop.methods(m -> name.equals(m.getDefinition().getName()), Duration.ZERO)
            .thenCompose(methods -> interop.invoke(methods, arg, CALL, ReifiedType.OBJECT_MAP))
            .thenApply(result -> StreamSupport.stream(result.spliterator(), false)
                .map(r -> r.getReturned().orElse(Map.of())).collect(Collectors.toList()));
    }

    /** The starting context of the caller's instance, for an application started in interop mode. */
    private synchronized Map<String, Object> startingContext(String id) {
        Running instance = id == null ? null : instances.get(id);
        if (instance == null) {
            throw new IllegalArgumentException("no instance " + id + " was started");
        }
        return startingContext(instance);
    }

    private synchronized Map<String, Object> startingContext(Running instance) {
        Object customProperties = apps.getOrDefault(instance.name, Map.of()).getOrDefault("customProperties", Map.of());
        return Map.of(
            "applicationConfig", Map.of("name", instance.name, "customProperties", customProperties),
            "swOptions", Map.of("id", instance.id),
            "context", instance.context,
            "gwURL", platform.gateway().toString());
    }

    private Map<String, Object> snapshot() {
        Map<String, Object> snapshot = new LinkedHashMap<>();
        snapshot.put("isSnapshot", true);
        snapshot.put("OnApplicationAdded", apps.values().stream().map(AppManagerStandIn::reported).collect(Collectors.toList()));
        snapshot.put("OnApplicationStarted", instances.values().stream().map(Running::item).collect(Collectors.toList()));
        return snapshot;
    }

    private synchronized void emit(String event, Map<String, Object> item) {
        if (events != null) {
            events.send(Map.of(event, List.of(item)));
        }
    }

    /** A definition under the keys the platform reports: name → Name, hidden → IsHidden, customProperties → UserProperties. */
    private static Map<String, Object> reported(Map<String, Object> definition) {
        Map<String, Object> app = new LinkedHashMap<>();
        app.put("IsHidden", false);
        app.put("UserProperties", Map.of());
        definition.forEach((key, value) -> app.put("hidden".equals(key) ? "IsHidden" : "customProperties".equals(key) ? "UserProperties"
            : Character.toUpperCase(key.charAt(0)) + key.substring(1), value));
        return app;
    }

    private static Map<String, Object> server(Instance instance) {
        Map<String, Object> server = new LinkedHashMap<>();
        instance.forEach((key, value) -> server.put("id".equals(key) ? "peerId" : key, value));
        return server;
    }

    private CompletableFuture<?> register(String name, BiFunction<Map<String, Object>, Instance, CompletionStage<Map<String, Object>>> handler) {
        return platform.glue().interop().<Map<String, Object>, Map<String, Object>>registerAsync(name, handler::apply).toCompletableFuture();
    }

    private static <T> CompletionStage<T> now(Supplier<T> answer) {
        return CompletableFuture.supplyAsync(answer, Runnable::run);
    }

    private static final class Running {
        final String id;
        final String name;
        final Map<String, Object> context;
        final Map<String, Object> options;
        volatile Instance server;
        volatile Object launched;

        Running(String id, String name, Map<String, Object> context, Map<String, Object> options) {
            this.id = id;
            this.name = name;
            this.context = context;
            this.options = options;
        }

        Map<String, Object> args() {
            return Map.of("Id", id, "Name", name, "Context", context, "Options", options);
        }

        Map<String, Object> view() {
            Map<String, Object> view = new LinkedHashMap<>(args());
            Optional.ofNullable(server).ifPresent(s -> view.put("Server", s));
            return view;
        }

        Map<String, Object> item() {
            return Map.of("Name", name, "Id", id, "AgmServers", server == null ? List.of() : List.of(server(server)));
        }
    }
}
