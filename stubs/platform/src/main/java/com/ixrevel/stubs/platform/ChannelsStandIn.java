package com.ixrevel.stubs.platform;

import com.ixrevel.glue.core.GlueException;
import com.ixrevel.glue.core.interop.Instance;
import com.typesafe.config.Config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * Stands in for the desktop platform's channels. It holds one shared context per channel of the
 * settings' {@code channels} list, named {@code ___channel___<name>} with {@code {data: {}, meta:
 * <the entry>}}, answers T42.Channels.Announce (an application announces each channel context it
 * creates under a key {@code {<type>: <id>}}: {@code swId} with a window id or a random id,
 * {@code headless} with a window's native handle) and switches an announced context's channel
 * through that application's T42.Channels.Command.
 */
public final class ChannelsStandIn {

    private final Platform platform;
    /** Announced keys ({@code type}, {@code id}) and the application that announced each. */
    private final Map<List<String>, Instance> announced = new LinkedHashMap<>();

    public ChannelsStandIn(Platform platform) {
        this.platform = platform;
    }

    public CompletionStage<?> start() {
        List<CompletableFuture<?>> steps = new ArrayList<>();
        for (Config channel : platform.settings().getConfigList("channels")) {
            steps.add(platform.glue().contexts().update("___channel___" + channel.getString("name"),
                Map.of("data", Map.of(), "meta", channel.root().unwrapped())).toCompletableFuture());
        }
        steps.add(platform.glue().interop().<Map<String, Object>, Map<String, Object>>register("T42.Channels.Announce",
            (arg, caller) -> announce(arg, caller)).toCompletableFuture());
        return CompletableFuture.allOf(steps.toArray(CompletableFuture[]::new));
    }

    private synchronized Map<String, Object> announce(Map<String, Object> arg, Instance caller) {
        if (arg.size() != 1) {
            throw new IllegalArgumentException("a channel key is one {type: id} entry, not " + arg);
        }
        Map.Entry<String, Object> key = arg.entrySet().iterator().next();
        announced.put(List.of(key.getKey(), String.valueOf(key.getValue())), caller);
        return Map.of();
    }

    /** The ids of the channel keys that an application announced. */
    public synchronized List<String> keys(Instance app) {
        return announced.entrySet().stream().filter(e -> e.getValue().equals(app)).map(e -> e.getKey().get(1)).toList();
    }

    /**
     * Switches a channel context to {@code channel} (null: leaves its channel) through the
     * announcing application's T42.Channels.Command. {@code id} is an announced key's id or the id
     * of a window on record (matched by its handle when it was announced as headless).
     */
    public CompletionStage<?> changeChannel(String id, String channel) {
        Long handle = platform.windows().handle(id);
        Map.Entry<List<String>, Instance> key;
        synchronized (this) {
            key = announced.entrySet().stream()
                .filter(e -> e.getKey().get(1).equals(id) || e.getKey().equals(List.of("headless", String.valueOf(handle))))
                .findFirst().orElseThrow(() -> new GlueException("no channel context announced for " + id));
        }
        Map<String, Object> arg = new LinkedHashMap<>();
        arg.put("command", channel == null ? "leave" : "join");
        if (channel != null) {
            arg.put("channel", channel);
        }
        arg.put(key.getKey().get(0), key.getKey().get(1));
        return platform.windows().call(key.getValue(), "T42.Channels.Command", arg);
    }
}
