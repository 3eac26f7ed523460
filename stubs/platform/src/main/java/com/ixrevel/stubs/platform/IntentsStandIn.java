package com.ixrevel.stubs.platform;

import com.ixrevel.glue.core.ReifiedType;
import com.ixrevel.glue.core.interop.Interop;
import com.ixrevel.glue.core.interop.InvocationOptions;
import com.ixrevel.glue.core.interop.ServerMethod;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stands in for the desktop platform's intents. The applications' intent definitions are the {@code intents}
 * of the application list (platform.conf, served by T42.ACS.GetApplications), and an application handling an intent
 * is started through T42.ACS.StartApplication like any other. The intentsResolver application runs in-process: when
 * started (a raise or filter with several handlers) it lists the handlers its handlerFilter matches (running
 * instances' Tick42.FDC3.Intents.&lt;intent&gt; methods first, then the applications' definitions), picks the first and
 * answers through the raising application's method named in its context (T42.Intents.Resolver.Control).
 */
public final class IntentsStandIn {
    private static final Logger log = LoggerFactory.getLogger(IntentsStandIn.class);
    private static final String PREFIX = "Tick42.FDC3.Intents.";
    private static final InvocationOptions CALL = InvocationOptions.builder().invocationTimeout(Duration.ofSeconds(30)).build();

    private final Platform platform;

    public IntentsStandIn(Platform platform) {
        this.platform = platform;
    }

    public CompletionStage<?> start() {
        platform.apps().addLauncher("intentsResolver", started -> {
            Map<String, Object> context = (Map<String, Object>) started.get("Context");
            resolve(context).whenComplete((r, x) -> {
                if (x != null) {
                    log.warn("intents resolver {} failed", context, x);
                }
            });
            return CompletableFuture.completedFuture(null);
        });
        return CompletableFuture.completedFuture(null);
    }

    /** The handlers a resolver's handlerFilter {intent?, contextType?, applicationNames?, resultType?} matches. */
    private CompletionStage<List<Map<String, Object>>> handlers(Map<String, Object> filter) {
        return platform.glue().interop().methods(m -> m.getDefinition().getName().startsWith(PREFIX), Duration.ZERO).thenApply(methods -> {
            List<Map<String, Object>> handlers = new ArrayList<>();
            for (ServerMethod m : methods) {
                Map<String, Object> intent = (Map<String, Object>) m.getDefinition().getMetadata().getOrDefault("intent", Map.of());
                Map<String, Object> handler = handler("instance", m.getDefinition().getName().substring(PREFIX.length()), m.getInstance().getApplication(), intent, intent.get("contextTypes"));
                handler.put("applicationTitle", m.getInstance().getApplication());
                put(handler, "instanceId", m.getInstance().get("instance"));
                handlers.add(handler);
            }
            platform.apps().applications().values().forEach(app -> ((List<Map<String, Object>>) app.getOrDefault("intents", List.of())).forEach(intent -> {
                Map<String, Object> handler = handler("app", intent.get("name"), app.get("name"), intent, intent.get("contexts"));
                put(handler, "applicationTitle", app.get("title"));
                put(handler, "applicationDescription", app.get("caption"));
                put(handler, "applicationIcon", app.get("icon"));
                handlers.add(handler);
            }));
            return handlers.stream().filter(h -> matches(h, filter)).collect(Collectors.toList());
        });
    }

    /** Picks the first matching handler and sends it, or an error when none matches, to the raising application. */
    private CompletionStage<?> resolve(Map<String, Object> context) {
        Map<String, Object> filter = (Map<String, Object>) context.getOrDefault("handlerFilter", Map.of());
        return handlers(filter).thenCompose(handlers -> {
            Map<String, Object> answer = new LinkedHashMap<>();
            if (handlers.isEmpty()) {
                answer.put("error", "no intent handler matches " + filter);
            } else {
                // The first matching handler is taken without asking anyone, unlike the platform's
                // intents resolver, which lets the user choose among several handlers.
                Map<String, Object> handler = new LinkedHashMap<>(handlers.get(0));
                answer.put("intent", handler.remove("intent"));
                answer.put("correlationId", context.get("correlationId"));
                answer.put("handler", handler);
            }
            log.info("intents resolver for {}: {}", context, answer);
            Object caller = platform.apps().instances().stream().filter(i -> i.get("Id").equals(context.get("callerId")))
                .findAny().map(i -> i.get("Server")).orElse(null);
            Interop interop = platform.glue().interop();
            return interop.methods(m -> m.getDefinition().getName().equals(context.get("methodName")) && (caller == null || caller.equals(m.getInstance())), Duration.ZERO)
                .thenCompose(methods -> interop.invoke(methods, answer, CALL, ReifiedType.OBJECT_MAP));
        });
    }

    private static Map<String, Object> handler(String type, Object intent, Object application, Map<String, Object> definition, Object contextTypes) {
        Map<String, Object> handler = new LinkedHashMap<>();
        handler.put("intent", intent);
        handler.put("type", type);
        put(handler, "applicationName", application);
        put(handler, "displayName", definition.get("displayName"));
        handler.put("contextTypes", contextTypes == null ? List.of() : contextTypes);
        put(handler, "resultType", definition.get("resultType"));
        return handler;
    }

    private static boolean matches(Map<String, Object> handler, Map<String, Object> filter) {
        return (filter.get("intent") == null || filter.get("intent").equals(handler.get("intent")))
            && ((List<?>) handler.get("contextTypes")).containsAll((List<?>) filter.getOrDefault("contextType", List.of()))
            && (filter.get("applicationNames") == null || ((List<?>) filter.get("applicationNames")).contains(handler.get("applicationName")))
            && (filter.get("resultType") == null || filter.get("resultType").equals(handler.get("resultType")));
    }

    private static void put(Map<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }
}
