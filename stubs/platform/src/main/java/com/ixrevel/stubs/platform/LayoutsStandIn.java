package com.ixrevel.stubs.platform;

import com.ixrevel.glue.core.ReifiedType;
import com.ixrevel.glue.core.interop.Instance;
import com.ixrevel.glue.core.interop.Interop;
import com.ixrevel.glue.core.interop.InvocationOptions;
import com.ixrevel.glue.core.interop.MethodDefinition;
import com.ixrevel.glue.core.interop.stream.publish.StreamProducer;
import com.ixrevel.glue.core.interop.stream.publish.StreamSubscriptionRequestHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

/**
 * Stands in for the desktop platform's layouts. T42.ACS.SaveLayout asks each listed application instance for
 * its state through T42.Layouts.GetState and keeps the layout with one component per instance; RestoreLayout starts
 * each component's application with its state as context; RemoveLayout, ImportLayouts (mode replace or merge) and
 * ExportLayouts work on the kept layouts; T42.ACS.OnLayoutEvent tells subscribers of each change (a snapshot first).
 */
public final class LayoutsStandIn {
    private static final InvocationOptions CALL = InvocationOptions.builder().invocationTimeout(Duration.ofSeconds(30)).build();

    private final Platform platform;
    private final Map<String, Map<String, Object>> layouts = new LinkedHashMap<>();
    private StreamProducer events;

    public LayoutsStandIn(Platform platform) {
        this.platform = platform;
    }

    public CompletionStage<?> start() {
        return CompletableFuture.allOf(
            platform.glue().interop().register(MethodDefinition.forName("T42.ACS.OnLayoutEvent"), StreamSubscriptionRequestHandler.<Map<String, Object>>accept()
                .onAdded(consumer -> {
                    synchronized (this) {
                        consumer.send(Map.of("IsSnapshot", true, "OnLayoutAdded", new LinkedHashMap<>(layouts)));
                    }
                })).thenAccept(producer -> events = producer).toCompletableFuture(),
            register("T42.ACS.SaveLayout", this::save),
            register("T42.ACS.RestoreLayout", (arg, caller) -> restore(find(arg))),
            register("T42.ACS.RemoveLayout", (arg, caller) -> CompletableFuture.completedFuture(remove(find(arg)))),
            register("T42.ACS.ImportLayouts", (arg, caller) -> CompletableFuture.completedFuture(importLayouts((List<Map<String, Object>>) arg.get("layouts"), (String) arg.get("mode")))),
            register("T42.ACS.ExportLayouts", (arg, caller) -> CompletableFuture.completedFuture(Map.of("Layouts", new ArrayList<>(layouts().values())))));
    }

    /** The kept layouts by name (a copy). */
    public synchronized Map<String, Map<String, Object>> layouts() {
        return new LinkedHashMap<>(layouts);
    }

    /** {type, name, appIds, context, token}: one component {application, type, state} per listed instance, in order. */
    private CompletionStage<Map<String, Object>> save(Map<String, Object> arg, Instance caller) {
        List<CompletableFuture<Map<String, Object>>> components = new ArrayList<>();
        for (Object id : (List<?>) arg.getOrDefault("appIds", List.of())) {
            Map<String, Object> instance = platform.apps().instances().stream().filter(i -> id.equals(i.get("Id"))).findAny()
                .orElseThrow(() -> new IllegalArgumentException("unknown instance " + id));
            // A component keeps only the application's name and its state, with no window bounds
            // or placement, unlike the platform's saved layouts.
            components.add(state(instance, arg).thenApply(state -> Map.<String, Object>of("application", instance.get("Name"), "type", "application", "state", state)).toCompletableFuture());
        }
        return CompletableFuture.allOf(components.toArray(CompletableFuture[]::new)).thenApply(x -> {
            Map<String, Object> layout = new LinkedHashMap<>();
            layout.put("name", arg.get("name"));
            layout.put("type", arg.get("type"));
            layout.put("token", arg.get("token"));
            layout.put("context", arg.getOrDefault("context", Map.of()));
            layout.put("components", components.stream().map(CompletableFuture::join).collect(Collectors.toList()));
            put(layout);
            return Map.of();
        });
    }

    /** The state of an instance from its server's T42.Layouts.GetState; empty when the server has none. */
    private CompletionStage<Map<String, Object>> state(Map<String, Object> instance, Map<String, Object> layout) {
        Interop interop = platform.glue().interop();
        Object server = instance.get("Server");
        return interop.methods(m -> "T42.Layouts.GetState".equals(m.getDefinition().getName()) && m.getInstance().equals(server), Duration.ZERO)
            .thenCompose(methods -> methods.isEmpty() ? CompletableFuture.completedFuture(Map.<String, Object>of())
                : interop.invoke(methods, Map.of("windowId", instance.get("Id"), "layoutName", layout.get("name"), "layoutType", layout.get("type")), CALL, ReifiedType.OBJECT_MAP)
                .thenApply(result -> {
                    if (!result.getStatus().isSuccess()) {
                        throw new IllegalStateException("no state from " + instance.get("Name") + ": " + result.getStatus().message().orElse(""));
                    }
                    return result.getReturned().orElse(Map.of());
                }));
    }

    /** Starts each component's application with its saved state as context. */
    private CompletionStage<Map<String, Object>> restore(Map<String, Object> layout) {
        return CompletableFuture.allOf(((List<Map<String, Object>>) layout.get("components")).stream()
                .map(c -> platform.apps().startInstance((String) c.get("application"), (Map<String, Object>) c.get("state"), Map.of()).toCompletableFuture())
                .toArray(CompletableFuture[]::new))
            .thenApply(x -> {
                emit("OnLayoutRestored", Map.of("name", layout.get("name")));
                return Map.of();
            });
    }

    private synchronized Map<String, Object> importLayouts(List<Map<String, Object>> imported, String mode) {
        if (!"replace".equals(mode) && !"merge".equals(mode)) {
            throw new IllegalArgumentException("unknown import mode " + mode);
        }
        if ("replace".equals(mode)) {
            new ArrayList<>(layouts.values()).stream().filter(l -> imported.stream().noneMatch(i -> l.get("name").equals(i.get("name")))).forEach(this::remove);
        }
        imported.forEach(this::put);
        return Map.of();
    }

    /** The kept layout named in {name, type}. */
    private synchronized Map<String, Object> find(Map<String, Object> arg) {
        Map<String, Object> layout = layouts.get(arg.get("name"));
        if (layout == null || !layout.get("type").equals(arg.get("type"))) {
            throw new IllegalArgumentException("no " + arg.get("type") + " layout " + arg.get("name"));
        }
        return layout;
    }

    private synchronized void put(Map<String, Object> layout) {
        String name = (String) layout.get("name");
        emit(layouts.put(name, layout) == null ? "OnLayoutAdded" : "OnLayoutChanged", Map.of(name, layout));
    }

    private synchronized Map<String, Object> remove(Map<String, Object> layout) {
        layouts.remove(layout.get("name"));
        emit("OnLayoutRemoved", Map.of("name", layout.get("name")));
        return Map.of();
    }

    private synchronized void emit(String event, Map<String, Object> data) {
        if (events != null) {
            events.send(Map.of(event, data));
        }
    }

    private CompletableFuture<?> register(String name, BiFunction<Map<String, Object>, Instance, CompletionStage<Map<String, Object>>> handler) {
        return platform.glue().interop().<Map<String, Object>, Map<String, Object>>registerAsync(name, (arg, caller) -> {
            try {
                return handler.apply(arg, caller);
            } catch (RuntimeException e) {
                return CompletableFuture.failedFuture(e);
            }
        }).toCompletableFuture();
    }
}
