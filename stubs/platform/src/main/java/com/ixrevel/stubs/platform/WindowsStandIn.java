package com.ixrevel.stubs.platform;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixrevel.glue.core.GlueException;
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
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * Stands in for the desktop platform's window manager. It keeps a record of every window that an
 * application adds (T42.GlueDesktop.SwEvent WindowAdded, removed by WindowRemoved or the
 * application's Bye), reports the record and each change on the T42.Wnd.OnEvent stream (a private
 * Snapshot first, then Created, Closed, BoundsChanged, TitleChanged, VisibilityChanged,
 * FocusChanged, StateChanged, ContextChanged, ButtonAdded/Removed/Clicked), and carries out
 * T42.Wnd.Execute commands on that record. Placing, fronting and closing a window go through its
 * application's T42.GlueClient.Execute, and closing first asks the application through its
 * T42.Wnd.OnEventWithResponse (OnClosing), whose closing handlers may prevent it. Nothing here
 * touches a native window: the applications own them.
 */
public final class WindowsStandIn {

    private static final ObjectMapper JSON = new ObjectMapper();
    /** Where the platform puts a window that is added, until it is moved. */
    private static final Map<String, Object> FIRST_BOUNDS = Map.of("left", 0, "top", 0, "width", 800, "height", 600);

    private final Platform platform;
    private final Map<String, Win> windows = new LinkedHashMap<>();
    private volatile StreamProducer events;

    /** The platform's record of one window. */
    static final class Win {
        final String id;
        final Instance owner;
        final String localId;
        final long handle;
        Map<String, Object> bounds;
        String title;
        boolean visible = true;
        boolean focused;
        boolean collapsed;
        String state = "normal";
        final Map<String, Object> context = new LinkedHashMap<>();
        Map<String, Object> buttons;
        final Map<String, Object> customButtons = new LinkedHashMap<>();

        Win(String id, Instance owner, String localId, long handle) {
            this.id = id;
            this.owner = owner;
            this.localId = localId;
            this.handle = handle;
        }

        Map<String, Object> data() {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("bounds", bounds);
            data.put("title", title);
            data.put("isVisible", visible);
            data.put("isCollapsed", collapsed);
            data.put("state", state);
            data.put("isFocused", focused);
            data.put("context", new LinkedHashMap<>(context));
            return data;
        }
    }

    public WindowsStandIn(Platform platform) {
        this.platform = platform;
    }

    public CompletionStage<?> start() {
        Interop interop = platform.glue().interop();
        return CompletableFuture.allOf(
            // an application that leaves without its Bye takes its windows with it
            interop.servers(new Interop.InstanceSubscriber() {
                @Override
                public void onRemoved(Instance server) {
                    owned(server).forEach(WindowsStandIn.this::remove);
                }
            }).toCompletableFuture(),
            interop.<Map<String, Object>>register(MethodDefinition.builder("T42.Wnd.OnEvent").build(),
                    StreamSubscriptionRequestHandler.<Map<String, Object>>accept().onAdded(c -> c.send(snapshot())))
                .thenAccept(p -> events = p).toCompletableFuture(),
            interop.registerAsync("T42.GlueDesktop.SwEvent", this::swEvent).toCompletableFuture(),
            interop.registerAsync("T42.Wnd.Execute", this::execute).toCompletableFuture());
    }

    /** The recorded state of a window ({@code bounds, title, isVisible, isCollapsed, state, isFocused, context}), or null. */
    public synchronized Map<String, Object> get(String windowId) {
        Win w = windows.get(windowId);
        return w == null ? null : w.data();
    }

    /** The native handle the application sent for a window, or null for an unknown window. */
    synchronized Long handle(String windowId) {
        Win w = windows.get(windowId);
        return w == null ? null : w.handle;
    }

    /** Places the window: the application moves it (T42.GlueClient.Execute place), then BoundsChanged is reported. */
    public CompletionStage<?> place(String windowId, Map<String, Object> bounds) {
        Win w = window(windowId);
        return client(w, "place", Map.of("bounds", bounds)).thenRun(() -> report(w, "BoundsChanged", () -> w.bounds = new LinkedHashMap<>(bounds)));
    }

    /** Brings the window to the front (T42.GlueClient.Execute bringToFront); it takes the focus. */
    public CompletionStage<?> bringToFront(String windowId) {
        Win w = window(windowId);
        return client(w, "bringToFront", Map.of()).thenRun(() -> {
            synchronized (this) {
                windows.values().stream().filter(o -> o != w && o.focused).forEach(o -> report(o, "FocusChanged", () -> o.focused = false));
                report(w, "FocusChanged", () -> w.focused = true);
            }
        });
    }

    /**
     * Closes the window as the platform does: its application is asked first (OnClosing) and may
     * prevent it (the stage then fails); otherwise the application closes it
     * (T42.GlueClient.Execute closeWindow) and Closed is reported.
     */
    public CompletionStage<?> close(String windowId) {
        Win w = window(windowId);
        return call(w.owner, "T42.Wnd.OnEventWithResponse", Map.of("type", "OnClosing", "data", Map.of("callbackId", w.id + "-OnClosing")))
            .thenCompose(r -> {
                if (Boolean.TRUE.equals(r.get("prevented"))) {
                    throw new GlueException("closing window " + w.id + " was prevented");
                }
                return client(w, "closeWindow", Map.of());
            }).thenRun(() -> remove(w));
    }

    /** Reports a click on one of the window's frame buttons. */
    public void clickButton(String windowId, String buttonId) {
        Win w = window(windowId);
        publish("ButtonClicked", w.id, Map.of("buttonId", buttonId));
    }

    private synchronized Win window(String windowId) {
        Win w = windows.get(windowId);
        if (w == null) {
            throw new GlueException("no window " + windowId);
        }
        return w;
    }

    private synchronized Map<String, Object> snapshot() {
        List<Map<String, Object>> list = new ArrayList<>();
        windows.values().forEach(w -> {
            Map<String, Object> item = w.data();
            item.put("id", w.id);
            list.add(item);
        });
        return Map.of("type", "Snapshot", "windows", list);
    }

    private synchronized void publish(String type, String windowId, Object data) {
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("type", type);
        event.put("windowId", windowId);
        if (data != null) {
            event.put("data", data);
        }
        events.send(event);
    }

    /** Applies a change to the record and reports it with the changed value. */
    private synchronized void report(Win w, String type, java.util.function.Supplier<Object> change) {
        Object value = change.get();
        publish(type, w.id, value instanceof Map ? new LinkedHashMap<>((Map<?, ?>) value) : value);
    }

    private synchronized void remove(Win w) {
        if (windows.remove(w.id, w)) {
            publish("Closed", w.id, null);
        }
    }

    // ---- T42.GlueDesktop.SwEvent: an application's window comes and goes ----

    @SuppressWarnings("unchecked")
    private CompletionStage<Map<String, Object>> swEvent(Map<String, Object> arg, Instance caller) {
        try {
            String event = (String) arg.get("swEvent");
            Map<String, Object> data = JSON.readValue((String) arg.get("data"), Map.class);
            switch (String.valueOf(event)) {
                case "Hello":
                    break;
                case "Bye":
                    owned(caller).forEach(this::remove);
                    break;
                case "WindowAdded":
                    added(caller, data);
                    break;
                case "WindowRemoved":
                    owned(caller).stream().filter(w -> Objects.equals(w.localId, data.get("localId"))).forEach(this::remove);
                    break;
                default:
                    throw new IllegalArgumentException("unknown sw event " + event);
            }
            return CompletableFuture.completedFuture(Map.of());
        } catch (Exception e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    private synchronized List<Win> owned(Instance app) {
        return windows.values().stream().filter(w -> w.owner.equals(app)).toList();
    }

    /** A started window keeps the id of its starting options; others are known by their local id. */
    @SuppressWarnings("unchecked")
    private synchronized void added(Instance caller, Map<String, Object> data) {
        Map<String, Object> options = (Map<String, Object>) data.getOrDefault("options", Map.of());
        String localId = (String) data.get("localId");
        String id = options.get("id") instanceof String s && !s.isEmpty() ? s : localId;
        Win w = new Win(id, caller, localId, ((Number) data.getOrDefault("handle", 0)).longValue());
        w.title = (String) options.getOrDefault("title", "");
        w.bounds = new LinkedHashMap<>(FIRST_BOUNDS);
        int mask = ((Number) options.getOrDefault("standardButtons", 0)).intValue();
        w.buttons = Map.of("allowLockUnlock", (mask & 0x1) != 0, "allowCollapse", (mask & 0x4) != 0,
            "allowMinimize", (mask & 0x8) != 0, "allowMaximize", (mask & 0x10) != 0, "allowClose", (mask & 0x20) != 0);
        windows.put(id, w);
        publish("Created", id, w.data());
    }

    // ---- T42.Wnd.Execute: an application asks the platform to change a window ----

    @SuppressWarnings("unchecked")
    private CompletionStage<Map<String, Object>> execute(Map<String, Object> arg, Instance caller) {
        try {
            String command = String.valueOf(arg.get("command"));
            Win w = window((String) arg.get("windowId"));
            Map<String, Object> options = arg.get("options") instanceof Map ? (Map<String, Object>) arg.get("options") : Map.of();
            switch (command) {
                case "close":
                    return close(w.id).thenApply(r -> Map.of());
                case "moveResize":
                    return place(w.id, (Map<String, Object>) options.get("bounds")).thenApply(r -> Map.of());
                case "focus":
                case "activate":
                    return bringToFront(w.id).thenApply(r -> Map.of());
                case "getButtons":
                    return CompletableFuture.completedFuture(w.buttons);
                default:
                    change(w, command, options, arg);
                    return CompletableFuture.completedFuture(Map.of());
            }
        } catch (Exception e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    @SuppressWarnings("unchecked")
    private synchronized void change(Win w, String command, Map<String, Object> options, Map<String, Object> arg) {
        switch (command) {
            case "OnClosing" -> {
                // (un)subscribing to OnClosing: the platform asks the application before every close anyway
            }
            case "show", "hide" -> report(w, "VisibilityChanged", () -> w.visible = command.equals("show"));
            case "minimize" -> report(w, "StateChanged", () -> w.state = "minimized");
            case "maximize" -> report(w, "StateChanged", () -> w.state = "maximized");
            case "restore" -> report(w, "StateChanged", () -> w.state = "normal");
            case "maximizeRestore" -> report(w, "StateChanged", () -> w.state = w.state.equals("maximized") ? "normal" : "maximized");
            case "collapse", "expand", "toggleCollapse" -> report(w, "StateChanged", () -> {
                w.collapsed = command.equals("toggleCollapse") ? !w.collapsed : command.equals("collapse");
                return w.collapsed ? "collapsed" : "expanded";
            });
            case "setTitle" -> report(w, "TitleChanged", () -> w.title = (String) options.get("title"));
            case "updateContext" -> report(w, "ContextChanged", () -> {
                if (Boolean.TRUE.equals(arg.get("replace"))) {
                    w.context.clear();
                }
                w.context.putAll((Map<String, Object>) arg.getOrDefault("context", Map.of()));
                return w.context;
            });
            case "resetButtons" -> w.buttons = new LinkedHashMap<>(options);
            case "addButton" -> {
                w.customButtons.put((String) options.get("buttonId"), options);
                publish("ButtonAdded", w.id, Map.of("buttonId", options.get("buttonId")));
            }
            case "removeButton" -> {
                String buttonId = String.valueOf(arg.get("options"));
                if (w.customButtons.remove(buttonId) == null) {
                    throw new GlueException("window " + w.id + " has no button " + buttonId);
                }
                publish("ButtonRemoved", w.id, Map.of("buttonId", buttonId));
            }
            default -> throw new IllegalArgumentException("unknown window command " + command);
        }
    }

    // ---- calls into an application ----

    private CompletionStage<Map<String, Object>> client(Win w, String command, Map<String, Object> more) {
        Map<String, Object> arg = new LinkedHashMap<>(more);
        arg.put("command", command);
        arg.put("localId", w.localId);
        return call(w.owner, "T42.GlueClient.Execute", arg);
    }

    /** Invokes {@code method} on one application; a failure status fails the stage with its message. */
    CompletionStage<Map<String, Object>> call(Instance app, String method, Map<String, Object> arg) {
        Interop interop = platform.glue().interop();
        return interop.methods(m -> m.getInstance().equals(app) && method.equals(m.getDefinition().getName()), Duration.ZERO)
            .thenCompose(methods -> {
                if (methods.isEmpty()) {
                    throw new GlueException(app.getApplication() + " has no method " + method);
                }
                return interop.invoke(methods, arg,
                    InvocationOptions.builder().invocationTimeout(Duration.ofSeconds(30)).build(), ReifiedType.OBJECT_MAP);
            })
            .thenApply(r -> {
                if (!r.getStatus().isSuccess()) {
                    throw new GlueException(r.getStatus().message().orElse(method + " failed"));
                }
                return r.getReturned().orElse(Map.of());
            });
    }
}
