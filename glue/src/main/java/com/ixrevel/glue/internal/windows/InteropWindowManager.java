/*
 * Keeps a local view of desktop windows in step with a remote window service over interop. On
 * every gateway connect it sends a HELLO event, preceded by BYE on a reconnect. It also registers
 * handlers for remote commands and for closing events that need a reply, and it subscribes to the
 * window event stream once. Stream items run on the scheduler and are applied to State, which
 * holds known windows, pending peer registrations and local peers; a private item completes the
 * ready future. Peer turns window operations into invocations of the window command method, and
 * registerPeer lets subclasses wait, with a timeout, for a window to appear and attach a local
 * peer to it.
 */
package com.ixrevel.glue.internal.windows;

import com.ixrevel.gateway.connection.GatewayConnection;
import com.ixrevel.gateway.connection.TransportState;
import com.ixrevel.glue.core.AsynchronousCloseable;
import com.ixrevel.glue.core.GlueException;
import com.ixrevel.glue.core.interop.Interop;
import com.ixrevel.glue.core.interop.MethodRegistration;
import com.ixrevel.glue.core.interop.ServerMethod;
import com.ixrevel.glue.core.interop.invoke.MethodInvocationResult;
import com.ixrevel.glue.core.interop.stream.receive.StreamData;
import com.ixrevel.glue.core.interop.stream.receive.StreamSubscriber;
import com.ixrevel.glue.desktop.windows.ButtonOptions;
import com.ixrevel.glue.desktop.windows.PreventClosingOptions;
import com.ixrevel.glue.desktop.windows.Window;
import com.ixrevel.glue.desktop.windows.WindowButtons;
import com.ixrevel.glue.desktop.windows.WindowClosingEventHandler;
import com.ixrevel.glue.desktop.windows.WindowManager;
import com.ixrevel.glue.desktop.windows.WindowState;
import com.ixrevel.glue.internal.channels.ChannelContexts;
import com.ixrevel.glue.internal.channels.ChannelKey;
import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.CompletableFutures;
import com.ixrevel.glue.internal.core.Nullable;
import com.ixrevel.glue.internal.gateway.GatewayConnectionStateListener;
import com.ixrevel.sticky.windows.CrossProcessEvent;
import com.ixrevel.sticky.windows.MessageFactory;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.Disposable;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

import static com.ixrevel.glue.internal.windows.InteropWindowManager.WindowCommandType.*;
import static com.ixrevel.glue.internal.windows.LocalWindow.Command.close;
import static com.ixrevel.glue.internal.windows.LocalWindow.Command.place;
import static com.ixrevel.glue.internal.windows.LocalWindow.Command.toFront;

public abstract class InteropWindowManager implements WindowManager {
    protected static final Logger log = LoggerFactory.getLogger(InteropWindowManager.class);
    protected final MessageFactory messageFactory;
    protected final Mono<ChannelContexts> channelsMono;
    protected final Interop interop;
    private final Scheduler scheduler;
    private final GatewayConnection connection;
    private final State state = new State();
    /**
     * The first two names are the command method invoked by Peer and the event stream subscribed
     * to on connect; the next is registered on each connect to answer closing events, the fourth
     * is invoked by sendGdSwEvent and the last is registered on each connect for remote commands.
     */
    static final String WINDOW_COMMAND_METHOD_NAME = "T42.Wnd.Execute";
    static final String WINDOW_EVENT_STREAM_NAME = "T42.Wnd.OnEvent";
    static final String WINDOW_EVENT_WITH_RESPONSE_NAME = "T42.Wnd.OnEventWithResponse";
    static final String GD_SW_EVENT_METHOD_NAME = "T42.GlueDesktop.SwEvent";
    static final String GC_EXECUTE_METHOD_NAME = "T42.GlueClient.Execute";

    /**
     * Non-null once a stream subscription has been requested; the connection listener reads it as
     * "a connect has happened before", and stop resets it to null.
     */
    private CompletableFuture<AsynchronousCloseable> subscription;
    /**
     * Replaced on every Connected transition with the registration of the newest connect.
     */
    private CompletableFuture<MethodRegistration> commandMethod;
    private CompletableFuture<MethodRegistration> eventWithResponseMethod;

    protected InteropWindowManager(final Interop interop, final Mono<ChannelContexts> channels, final MessageFactory factory,
                                   final Scheduler scheduler, final GatewayConnection connection) {
        this.interop = Check.notNull(interop, "interop");
        channelsMono = Check.notNull(channels, "channels");
        messageFactory = Check.notNull(factory, "factory");
        this.scheduler = Check.notNull(scheduler, "scheduler");
        this.connection = Check.notNull(connection, "connection");
    }

    /**
     * Completed by the first private stream item of the current connection; when a connection is
     * lost, a fresh incomplete future replaces it, so anyone holding the old one keeps a future
     * that stays incomplete.
     */
    private CompletableFuture<WindowManager> ready = new CompletableFuture<>();

    /**
     * Synchronized on the manager because the connection listener swaps the field under the same
     * monitor.
     */
    public final synchronized CompletableFuture<?> ready() {
        return ready;
    }

    /**
     * All listener work runs under the manager's monitor, so it cannot interleave with ready() or
     * stop().
     */
    public final void start() {
        connection.addListener(new GatewayConnectionStateListener() {
            // Guards against repeated Connected notifications with no other state in between; only
            // the first one of a run does any work.
            private boolean connected;

            @Override
            public void onStateChanged(final GatewayConnection connection, final TransportState state, final String message) {
                synchronized (InteropWindowManager.this) {
                    if (state == TransportState.Connected) {
                        // True on a reconnect after an earlier connect, since subscription is only
                        // cleared by stop.
                        boolean wasConnected = subscription != null;
                        log.debug("Connection is now connected (wasConnected?: {}, connected?: {})", wasConnected, connected);
                        if (connected) {
                            return;
                        }
                        // On a reconnect BYE is sent first and HELLO is chained on its completion;
                        // because thenCompose skips on an exceptional stage, a BYE that fails with
                        // an exception also suppresses HELLO. On a first connect only HELLO goes
                        // out.
                        connected = true;

                        (wasConnected ? sendGdSwEvent(CrossProcessEvent.BYE, messageFactory.createApplicationData()) : CompletableFutures.completedFuture(null))
                                .thenCompose(ignore -> sendGdSwEvent(CrossProcessEvent.HELLO, messageFactory.createApplicationData()));

                        // Both handlers are registered again on each connect, not only the first.
                        commandMethod = interop.<Map<String, Object>, Map<String, Object>>registerAsync(GC_EXECUTE_METHOD_NAME, (arg, caller) -> handleRemoteCommand(arg)).toCompletableFuture();
                        eventWithResponseMethod = interop.<Map<String, Object>, Map<String, Object>>registerAsync(WINDOW_EVENT_WITH_RESPONSE_NAME, (arg, caller) -> handleEventWithResponse(arg)).toCompletableFuture();
                        // The event stream subscription is kept across reconnects, so only the
                        // announcements and registrations are redone here.
                        if (subscription != null) {
                            return;
                        }
                        subscription = interop.stream(WINDOW_EVENT_STREAM_NAME, Collections.emptyMap())
                                .thenApply(publisher -> publisher.subscribe(new StreamSubscriber<Map<String, Object>>() {
                                    @Override
                                    public void onData(ServerMethod method, StreamData<Map<String, Object>> data) {
                                        // Items are applied on the scheduler rather than the
                                        // transport thread; ready is completed only after the
                                        // private item has been applied, so its waiters see state
                                        // that already includes it.
                                        scheduler.schedule(() -> {
                                            process(data.getData());
                                            if (data.isPrivate()) {
                                                ready.complete(InteropWindowManager.this);
                                            }
                                        });
                                    }
                                })).toCompletableFuture();
                    } else {
                        // Any non-Connected state after a connect re-arms the flag and installs a
                        // new ready future, so the next connect has to receive a private item
                        // again before ready completes.
                        if (connected) {
                            connected = false;
                            ready = new CompletableFuture<>();
                        }
                    }
                }
            }
        });
    }

    /**
     * Only events whose type equals the ON_CLOSING command string get a real answer; every other
     * event type is answered with an empty map.
     */
    private CompletionStage<Map<String, Object>> handleEventWithResponse(final Map<String, Object> arg) {
        if (ON_CLOSING.type().equals(arg.get("type"))) {
            return handleOnClosingCommand(arg);
        }
        return CompletableFuture.completedFuture(Collections.emptyMap());
    }

    /**
     * Requires a "data" map in the argument. The window id is recovered from the callback id, e.g.
     * "w1-OnClosing" gives "w1"; a missing callback id yields "", which matches no window and
     * produces a failed stage.
     */
    private CompletionStage<Map<String, Object>> handleOnClosingCommand(final Map<String, Object> arg) {
        Map<String, Object> data = (Map<String, Object>) arg.get("data");
        String callbackId = (String) data.getOrDefault("callbackId", "");
        String windowId = callbackId.replace("-OnClosing", "");
        InteropWindow window = state.windows.get(windowId);
        if (window == null) {
            log.warn("No window found for id {}", windowId);
            return CompletableFutures.failedFuture(new IllegalStateException(String.format("No window found for id %s", windowId)));
        }

        // The window counts as prevented if any handler prevented it, and preventArgs holds one
        // showDialog entry per handler result. For example, results (prevented=false, dialog=true)
        // and (prevented=true, dialog=false) give prevented=true with two entries.
        return window.peer().processOnClosing().thenApply(options -> {
            Map<String, Object> result = new LinkedHashMap<>();
            boolean prevented = options.stream().anyMatch(PreventClosingOptions::isPrevented);
            result.put("prevented", prevented);
            List<Map<String, Boolean>> preventArgs = options.stream()
                    .map(option -> Collections.singletonMap("showDialog", option.shouldShowDialog()))
                    .collect(Collectors.toList());
            result.put("preventArgs", preventArgs);
            return result;
        });
    }

    /**
     * The returned future completes with an empty map once the local window has processed the
     * command, or at once when the local id or the command is unknown.
     */
    protected CompletionStage<Map<String, Object>> handleRemoteCommand(final Map<String, Object> arg) {
        String command = (String) arg.getOrDefault("command", "");
        String localId = (String) arg.get("localId");
        CompletableFuture<Map<String, Object>> result = new CompletableFuture<>();
        LocalWindowPeer peer = state.locals.get(localId);
        if (peer == null) {
            log.warn("No peer found for id {}", localId);
            result.complete(Collections.emptyMap());
        } else {
            LocalWindow localWindow = peer.localWindow();
            switch (command) {
                case "place":
                    // Missing bounds are logged and passed on as null.
                    InternalBounds bounds = extractBounds(arg);
                    place.processLater(localWindow, bounds).thenRun(() -> result.complete(Collections.emptyMap()));
                    break;
                case "bringToFront":
                    toFront.processLater(localWindow).thenRun(() -> result.complete(Collections.emptyMap()));
                    break;
                case "closeWindow":
                    close.processLater(localWindow).thenRun(() -> result.complete(Collections.emptyMap()));
                    break;
                default:
                    log.warn("unknown command={}", command);
                    result.complete(Collections.emptyMap());
            }
        }
        return result;
    }

    /**
     * Shared by remote place commands and by Created or Snapshot data; returns null when the
     * "bounds" key is absent.
     */
    @Nullable
    private static InternalBounds extractBounds(final Map<String, Object> arg) {
        Map<String, Integer> bounds = (Map<String, Integer>) arg.get("bounds");
        if (bounds == null) {
            log.error("Missing bounds");
            return null;
        }
        return InternalBounds.of(bounds);
    }

    /**
     * Catches everything so that one malformed event, such as an unknown state name or a missing
     * type, only logs a warning and later events are still processed.
     */
    protected void process(Map<String, Object> data) {
        try {
            log.trace("processing window event {}", data);
            state.processWindowEvent(data);
        } catch (Exception ex) {
            log.warn("Error processing window event {}", data, ex);
        }
    }

    /**
     * After stop, subscription is null, so the next Connected transition sends no BYE and
     * subscribes afresh. BYE is sent in both the pending and the established case, and join
     * rethrows if closing the established subscription fails.
     */
    public final synchronized void stop() {
        if (subscription == null) {
            return;
        }

        // The close stage is derived before cancelling. A subscription still pending is only
        // cancelled: there is nothing to close, and its failed close stage is not joined.
        CompletableFuture<Void> closeStage = subscription.thenCompose(AsynchronousCloseable::closeAsync);
        boolean pending = subscription.cancel(true);
        subscription = null;
        sendGdSwEvent(CrossProcessEvent.BYE, messageFactory.createApplicationData());
        if (!pending) {
            closeStage.join();
        }
    }

    @Override
    public List<Window> list() {
        // new ArrayList copies through toArray, which the synchronized view runs under the map's
        // lock, so callers get a consistent snapshot they cannot modify.
        return Collections.unmodifiableList(new ArrayList<>(state.windows.values()));
    }

    /**
     * The returned future completes with the window once a Created or Snapshot entry for windowId
     * arrives, or at once if that window is already known. It fails with TimeoutException after
     * the timeout. The timeout task is disposed only on cancellation; after normal completion it
     * still fires, but completing a finished future does nothing.
     */
    protected <A> CompletableFuture<Window> registerPeer(String windowId, BiFunction<InternalWindowPeer, A, LocalWindowPeer> function, A arg, Duration timeout) {
        CompletableFuture<Window> future = new CompletableFuture<>();
        Disposable timeoutTask = scheduler.schedule(
                () -> future.completeExceptionally(new TimeoutException("Registration of window " + windowId + " timed out after " + timeout)),
                timeout.toMillis(), TimeUnit.MILLISECONDS);
        PeerRegistration<A> registration = new PeerRegistration<>(function, arg, future, timeoutTask);
        // The State change runs on the scheduler, the same place where stream events are applied
        // to State.
        scheduler.schedule(() -> state.registerPeer(windowId, registration));
        return registration.future();
    }

    <O> CompletionStage<?> invokeWindowCommand(WindowCommandType type, String windowId, @Nullable O options) {
        Map<String, Object> arg = new LinkedHashMap<>();
        arg.put("windowId", Check.notEmpty(windowId, "windowId"));
        Optional.ofNullable(options).ifPresent(o -> arg.put("options", o));
        return invokeWindowCommand(type, arg);
    }

    CompletionStage<?> invokeWindowCommand(WindowCommandType type, Map<String, Object> options) {
        // The caller's map is copied, so it is not changed, and "command" is written last,
        // overriding any "command" key the caller supplied.
        Map<String, Object> arg = new LinkedHashMap<>(options);
        arg.put("command", Check.notNull(type, "type").type());
        // The stage completes normally even when the remote status is not a success; callers that
        // care inspect the MethodInvocationResult, as getButtons does.
        return interop
                .invoke(WINDOW_COMMAND_METHOD_NAME, arg)
                .whenComplete((r, x) -> {
                    if (x == null) {
                        r.getStatus();
                    }
                });
    }

    /**
     * The outcome is only logged: an unsuccessful status still leaves the returned stage completed
     * normally, and only a failed invocation completes it exceptionally.
     */
    protected CompletionStage<?> sendGdSwEvent(CrossProcessEvent event, String data) {
        Map<String, Object> arg = new LinkedHashMap<>();
        arg.put("swEvent", event.getCode());
        arg.put("data", data);

        log.debug("Sending sw command: {}", event);
        return interop
                .invoke(GD_SW_EVENT_METHOD_NAME, arg)
                .whenComplete((r, x) -> {
                    if (x != null) {
                        log.error("Error sending sw command: {}", event, x);
                    } else if (!r.getStatus().isSuccess()) {
                        log.error("Sending sw command {} resulted in error: {}", event, r.getStatus().message());
                    } else {
                        log.info("sw command {} executed successfully", event);
                    }
                });
    }

    Window findById(final String id) {
        // Throws GlueException instead of returning null for an unknown id.
        return Optional.ofNullable(state.windows.get(id)).orElseThrow(() -> new GlueException("Window id not found"));
    }

    /**
     * type() is the string sent as "command"; for ON_CLOSING it is also matched against the "type"
     * of incoming events that expect a response.
     */
    enum WindowCommandType {
        ACTIVATE("activate"),
        ON_CLOSING("OnClosing"),
        CLOSE("close"),
        HIDE("hide"),
        SHOW("show"),
        UPDATE_CONTEXT("updateContext"),
        MINIMIZE("minimize"),
        MAXIMIZE("maximize"),
        RESTORE("restore"),
        MAXIMIZE_RESTORE("maximizeRestore"),
        RESET_BUTTONS("resetButtons"),
        GET_BUTTONS("getButtons"),
        MOVE_RESIZE("moveResize"),
        SET_TITLE("setTitle"),
        COLLAPSE("collapse"),
        EXPAND("expand"),
        TOGGLE_COLLAPSE("toggleCollapse"),
        FOCUS("focus"),
        ADD_BUTTON("addButton"),
        REMOVE_BUTTON("removeButton");

        private final String name;

        WindowCommandType(String name) {
            this.name = Check.notEmpty(name, "name");
        }

        public String type() {
            return name;
        }
    }

    /**
     * Pairs the caller's combine function and argument with the future handed back by
     * registerPeer. Cancelling that future disposes the pending timeout task.
     */
    private static class PeerRegistration<A> {
        private final BiFunction<InternalWindowPeer, A, LocalWindowPeer> function;
        private final A arg;
        private final CompletableFuture<Window> future;

        PeerRegistration(final BiFunction<InternalWindowPeer, A, LocalWindowPeer> function,
                         final A arg, final CompletableFuture<Window> future, Disposable timeoutTask) {
            this.function = function;
            this.arg = arg;
            this.future = future;
            this.future.whenComplete((w, ex) -> {
                if (ex instanceof CancellationException) {
                    timeoutTask.dispose();
                    log.debug("Window registration was canceled.");
                }
            });
        }

        void complete(Window window) {
            future.complete(window);
        }

        void fail(Exception ex) {
            future.completeExceptionally(ex);
        }

        CompletableFuture<Window> future() {
            return future;
        }

        /**
         * Wraps the remote peer into the subclass's local peer; this may throw, and callers turn a
         * throw into a failed registration.
         */
        LocalWindowPeer combine(InternalWindowPeer peer) {
            return function.apply(peer, arg);
        }

    }

    /**
     * Holds the last known state of one remote window. The update methods only change these cached
     * fields, while the change methods only send commands and leave the cache alone. The exception
     * is changeContext, which writes the cache before sending.
     */
    class Peer implements InternalWindowPeer {
        private final String windowId;
        /**
         * A plain map with no locking, merged by both updateContext and changeContext.
         */
        private final Map<String, Object> context = new HashMap<>();
        private InternalBounds bounds;
        private boolean visible;
        private boolean focused;
        private String title;
        private boolean collapsed;
        private WindowState state;
        /**
         * Completed by completeClose, either from a Closed event or after a successful CLOSE
         * command; completed exceptionally when the CLOSE invocation fails.
         */
        private final CompletableFuture<Void> closeFuture = new CompletableFuture<>();
        /**
         * Copy-on-write because processOnClosing iterates the list while handlers are added or
         * removed on the scheduler.
         */
        private final List<WindowClosingEventHandler> closingEventHandlers = new CopyOnWriteArrayList<>();

        Peer(final String windowId, final String title, final InternalBounds bounds, final boolean visible,
             final boolean collapsed, final WindowState state) {
            this.windowId = Check.notEmpty(windowId, "windowId");
            this.title = Check.notNull(title, "title");
            this.bounds = Check.notNull(bounds, "bounds");
            this.visible = visible;
            this.collapsed = collapsed;
            this.state = Check.notNull(state, "state");
        }

        @Override
        public Optional<ChannelKey> channelKey() {
            // Always present, since it is derived from the window id alone.
            return Optional.of(ChannelContexts.channelKey(windowId));
        }

        @Override
        public Map<String, Object> getContext() {
            return Collections.unmodifiableMap(context);
        }

        @Override
        public void updateContext(final Map<String, Object> context) {
            // Merges: keys absent from the new map keep their old values.
            this.context.putAll(context);
        }

        @Override
        public void updateBounds(final InternalBounds bounds) {
            this.bounds = Check.notNull(bounds, "bounds");
        }

        @Override
        public InternalBounds getBounds() {
            return bounds;
        }

        @Override
        public void updateTitle(final String title) {
            this.title = title;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public void updateVisibility(final boolean visible) {
            this.visible = visible;
        }

        @Override
        public boolean isVisible() {
            return visible;
        }

        @Override
        public void updateState(final WindowState state) {
            this.state = Check.notNull(state, "state");
        }

        @Override
        public WindowState getState() {
            return state;
        }

        @Override
        public void updateCollapsed(final boolean collapsed) {
            this.collapsed = collapsed;
        }

        @Override
        public boolean isCollapsed() {
            return collapsed;
        }

        @Override
        public void updateFocus(final boolean focused) {
            this.focused = focused;
        }

        @Override
        public boolean isFocused() {
            return focused;
        }

        @Override
        public String windowId() {
            return windowId;
        }

        @Override
        public CompletionStage<?> changeChannel(final @Nullable String channel) {
            // The key is always present, so the channel change always runs and the future
            // completes with its result.
            return Mono.justOrEmpty(channelKey()).flatMap(channelKey ->
                    InteropWindowManager.this.channelsMono.flatMap(channels -> channels.changeChannelContext(channelKey, channel))
            ).toFuture();
        }

        /**
         * The first handler added sends ON_CLOSING with unsubscribe=false. The returned handle's
         * closeAsync removes one occurrence of the handler, and when the list becomes empty it
         * sends unsubscribe=true and completes onClose only after that command. Adding the same
         * handler twice keeps two entries.
         */
        @Override
        public CompletableFuture<AsynchronousCloseable> addClosingHandler(final WindowClosingEventHandler handler) {
            CompletableFuture<AsynchronousCloseable> future = new CompletableFuture<>();
            scheduler.schedule(() -> {
                closingEventHandlers.add(handler);
                // Size is checked after adding, so only the change from zero handlers to one
                // subscribes.
                if (closingEventHandlers.size() == 1) {
                    invokeWindowCommand(ON_CLOSING, windowId, Collections.singletonMap("unsubscribe", false));
                }
                future.complete(new AsynchronousCloseable() {
                    final CompletableFuture<Void> onClose = new CompletableFuture<>();

                    @Override
                    public CompletionStage<Void> onClose() {
                        return onClose;
                    }

                    @Override
                    public CompletionStage<Void> closeAsync() {
                        scheduler.schedule(() -> {
                            closingEventHandlers.remove(handler);
                            if (closingEventHandlers.size() == 0) {
                                invokeWindowCommand(ON_CLOSING, windowId, Collections.singletonMap("unsubscribe", true))
                                        .thenRun(() -> onClose.complete(null));
                            } else {
                                onClose.complete(null);
                            }
                        });
                        return onClose;
                    }
                });
            });
            return future;
        }

        @Override
        public CompletionStage<List<PreventClosingOptions>> processOnClosing() {
            // Runs every handler and collects their results in the order they complete, not in
            // registration order. With no handlers it yields an empty list, which
            // handleOnClosingCommand answers as not prevented.
            return Flux.fromIterable(closingEventHandlers)
                    .map(WindowClosingEventHandler::handleWindowClosing)
                    .flatMap(Mono::fromCompletionStage)
                    .collectList()
                    .toFuture();
        }

        @Override
        public CompletionStage<?> addFrameButton(String buttonId, ButtonOptions buttonOptions) {
            Map<String, Object> options = new LinkedHashMap<>();
            options.put("buttonId", buttonId);
            // The image is always Base64-encoded and so must be non-null; order and tooltip are
            // sent only when set.
            options.put("imageBase64", Base64.getEncoder().encodeToString(buttonOptions.getImage()));
            Optional.ofNullable(buttonOptions.getOrder()).ifPresent(order -> options.put("order", order));
            Optional.ofNullable(buttonOptions.getToolTip()).ifPresent(toolTip -> options.put("tooltip", toolTip));
            return invokeWindowCommand(ADD_BUTTON, windowId, options);
        }

        @Override
        public CompletionStage<?> removeFrameButton(String buttonId) {
            // The button id itself becomes the "options" value, giving {windowId, options:
            // buttonId, command: "removeButton"}.
            return invokeWindowCommand(REMOVE_BUTTON, windowId, buttonId);
        }

        @Override
        public CompletionStage<?> resetButtons(final WindowButtons windowButtons) {
            Map<String, Object> options = new LinkedHashMap<>();
            // Each show flag from WindowButtons is sent under the matching allow key, the same
            // keys extractWindowButtons reads back.
            options.put("allowClose", windowButtons.showCloseButton());
            options.put("allowCollapse", windowButtons.showCollapseButton());
            options.put("allowLockUnlock", windowButtons.showLockUnlockButton());
            options.put("allowMaximize", windowButtons.showMaximizeButton());
            options.put("allowMinimize", windowButtons.showMinimizeButton());
            return invokeWindowCommand(RESET_BUTTONS, windowId, options);
        }

        @Override
        public CompletionStage<WindowButtons> getButtons() {
            // Relies on invokeWindowCommand yielding a MethodInvocationResult; a stage with an
            // unsuccessful status fails with IllegalStateException.
            return invokeWindowCommand(GET_BUTTONS, windowId, null).thenApply(r -> {
                if (r instanceof MethodInvocationResult && ((MethodInvocationResult) r).getStatus().isSuccess()) {
                    return extractWindowButtons((MethodInvocationResult<Map<String, Object>>) r);
                } else {
                    log.warn("Couldn't retrieve system buttons for id {}", windowId);
                    throw new IllegalStateException(String.format("Couldn't retrieve system buttons for id %s", windowId));
                }
            });
        }

        private WindowButtons extractWindowButtons(final MethodInvocationResult<Map<String, Object>> response) {
            // An empty returned value and any missing key both read as false, so an empty reply
            // gives a WindowButtons with every allow flag off.
            Map<String, Object> buttonsOptions = response.getReturned().orElse(Collections.emptyMap());
            boolean allowClose = (boolean) buttonsOptions.getOrDefault("allowClose", false);
            boolean allowCollapse = (boolean) buttonsOptions.getOrDefault("allowCollapse", false);
            boolean allowLockUnlock = (boolean) buttonsOptions.getOrDefault("allowLockUnlock", false);
            boolean allowMaximize = (boolean) buttonsOptions.getOrDefault("allowMaximize", false);
            boolean allowMinimize = (boolean) buttonsOptions.getOrDefault("allowMinimize", false);
            return WindowButtons.builder()
                    .allowClose(allowClose)
                    .allowCollapse(allowCollapse)
                    .allowLockUnlock(allowLockUnlock)
                    .allowMaximize(allowMaximize)
                    .allowMinimize(allowMinimize)
                    .build();
        }

        @Override
        public CompletionStage<?> changeBounds(final InternalBounds bounds) {
            // The bounds object is sent as is under "bounds" in the MOVE_RESIZE options.
            Map<String, InternalBounds> options = Collections.singletonMap("bounds", Check.notNull(bounds, "bounds"));
            return invokeWindowCommand(MOVE_RESIZE, windowId, options);
        }

        @Override
        public CompletionStage<?> changeTitle(final String title) {
            Map<String, String> options = Collections.singletonMap("title", Check.notNull(title, "title"));
            return invokeWindowCommand(SET_TITLE, windowId, options);
        }

        @Override
        public CompletionStage<?> changeVisibility(final boolean visible) {
            return invokeWindowCommand(visible ? SHOW : HIDE, windowId, null);
        }

        @Override
        public CompletionStage<?> changeState(final @Nullable WindowState state) {
            // A null state means toggling between maximized and restored; NORMAL maps to the
            // RESTORE command, and any other WindowState gives a failed stage.
            if (state == null) {
                return invokeWindowCommand(MAXIMIZE_RESTORE, windowId, null);
            } else if (WindowState.MINIMIZED.equals(state)) {
                return invokeWindowCommand(MINIMIZE, windowId, null);
            } else if (WindowState.MAXIMIZED.equals(state)) {
                return invokeWindowCommand(MAXIMIZE, windowId, null);
            } else if (WindowState.NORMAL.equals(state)) {
                return invokeWindowCommand(RESTORE, windowId, null);
            } else {
                return CompletableFutures.failedFuture(new IllegalArgumentException("unexpected state " + state));
            }
        }

        @Override
        public CompletionStage<?> changeCollapsed(final @Nullable Boolean collapsed) {
            // Tri-state: null toggles, true collapses, false expands.
            WindowCommandType command;
            if (collapsed == null) {
                command = TOGGLE_COLLAPSE;
            } else if (collapsed) {
                command = COLLAPSE;
            } else {
                command = EXPAND;
            }
            return invokeWindowCommand(command, windowId, null);
        }

        @Override
        public CompletionStage<?> requestFocus() {
            return invokeWindowCommand(FOCUS, windowId, null);
        }

        @Override
        public CompletionStage<?> changeContext(Map<String, Object> context) {
            Map<String, Object> map = new HashMap<>();
            map.put("windowId", Check.notEmpty(windowId, "windowId"));
            map.put("context", context);
            // replace is true only while the cached context is empty, so the first change replaces
            // the remote context and later ones merge. The cache is written before the command is
            // sent, whatever its outcome.
            map.put("replace", this.context.size() <= 0);
            this.context.putAll(context);
            return invokeWindowCommand(UPDATE_CONTEXT, map);
        }

        @Override
        public void completeClose() {
            closeFuture.complete(null);
        }

        @Override
        public CompletableFuture<Void> onClose() {
            return closeFuture;
        }

        @Override
        public CompletionStage<Void> closeAsync() {
            // Once closed, the same finished future is returned with no command sent; calls made
            // while a CLOSE is still pending send CLOSE again.
            if (closeFuture.isDone()) {
                return closeFuture;
            }

            invokeWindowCommand(CLOSE, windowId, null).whenComplete((x, e) -> {
                if (e != null) {
                    closeFuture.completeExceptionally(e);
                } else {
                    completeClose();
                }
            });
            return closeFuture;
        }
    }

    /**
     * windows is keyed by interop window id, peers by the id of a pending registration, and locals
     * by local window id. All keep insertion order. windows and locals are also read off the
     * scheduler (list, findById, remote calls), so they are synchronized.
     */
    class State {
        private final Map<String, InteropWindow> windows = Collections.synchronizedMap(new LinkedHashMap<>());
        /**
         * Written only from registerPeer and processCreated, both run on the scheduler.
         */
        private final Map<String, PeerRegistration<?>> peers = new LinkedHashMap<>();
        private final Map<String, LocalWindowPeer> locals = Collections.synchronizedMap(new LinkedHashMap<>());

        @SuppressWarnings("unchecked")
        void processWindowEvent(Map<String, Object> data) {
            // Switching on a null type throws NullPointerException, which process catches and
            // logs. Unknown types are logged at debug level and dropped.
            switch ((String) data.get("type")) {
                case "ButtonAdded":
                case "ButtonRemoved":
                case "IsStickyChanged":
                case "CommandExecuted":
                    // ignored
                    break;
                case "Created":
                    processCreated((String) data.get("windowId"), (Map<String, Object>) data.get("data"));
                    break;
                case "Closed":
                    processClosed((String) data.get("windowId"));
                    break;
                case "ButtonClicked":
                    processButtonClicked((String) data.get("windowId"), (Map<String, String>) data.get("data"));
                    break;
                case "TitleChanged":
                    processTitleChanged((String) data.get("windowId"), (String) data.get("data"));
                    break;
                case "VisibilityChanged":
                    processVisibilityChanged((String) data.get("windowId"), (Boolean) data.get("data"));
                    break;
                case "FocusChanged":
                    processFocusChanged((String) data.get("windowId"), (Boolean) data.get("data"));
                    break;
                case "StateChanged":
                    processStateChanged((String) data.get("windowId"), (String) data.get("data"));
                    break;
                case "BoundsChanged":
                    processBoundsChanged((String) data.get("windowId"), (Map<String, Integer>) data.get("data"));
                    break;
                case "ContextChanged":
                    processContextChanged((String) data.get("windowId"), (Map<String, Object>) data.get("data"));
                    break;
                case "Snapshot":
                    processSnapshot((List<Map<String, Object>>) data.get("windows"));
                    break;
                case "Hibernated":
                    processHibernated((String) data.get("windowId"), (Map<String, Object>) data.get("data"));
                    break;
                case "Resumed":
                    processResumed((String) data.get("windowId"), (Map<String, Object>) data.get("data"));
                    break;
                default:
                    log.debug("ignored window event {}", data);
                    break;
            }
        }

        private void processHibernated(String windowId, Map<String, Object> data) {
            // Events for windows not in the map are ignored here and by the other Optional-based
            // handlers below.
            Optional.ofNullable(windows.get(windowId)).ifPresent(window ->
                    window.hibernated((String) data.get("layout"), data.get("meta"))
            );
        }

        private void processResumed(String windowId, Map<String, Object> data) {
            Optional.ofNullable(windows.get(windowId)).ifPresent(window ->
                    window.resumed((String) data.get("layout"), data.get("meta"))
            );
        }

        private void processButtonClicked(String windowId, Map<String, String> data) {
            Optional.ofNullable(windows.get(windowId)).ifPresent(window ->
                    window.frameButtonClicked(data.get("buttonId"))
            );
        }

        private void processBoundsChanged(String windowId, Map<String, Integer> data) {
            Optional.ofNullable(windows.get(windowId)).ifPresent(window ->
                    window.boundsChanged(InternalBounds.of(data))
            );
        }

        private void processVisibilityChanged(String windowId, boolean data) {
            Optional.ofNullable(windows.get(windowId)).ifPresent(window ->
                    window.visibilityChanged(data)
            );
        }

        private void processFocusChanged(String windowId, boolean data) {
            Optional.ofNullable(windows.get(windowId)).ifPresent(window ->
                    window.focusChanged(data)
            );
        }

        private void processStateChanged(String windowId, String value) {
            InteropWindow window = state.windows.get(windowId);
            // "collapsed" and "expanded" set the collapse flag; any other value is upper-cased
            // into a WindowState, so "maximized" becomes MAXIMIZED, and a name that matches no
            // constant throws IllegalArgumentException.
            if ("collapsed".equals(value)) {
                window.collapsedChanged(true);
            } else if ("expanded".equals(value)) {
                window.collapsedChanged(false);
            } else {
                window.stateChanged(WindowState.valueOf(value.toUpperCase(Locale.ROOT)));
            }
        }

        private void processTitleChanged(final String windowId, final String title) {
            Optional.ofNullable(windows.get(windowId)).ifPresent(window ->
                    window.titleChanged(title)
            );
        }

        private void processCreated(final String windowId, final Map<String, Object> data) {
            // Defaults: empty title, not visible, not collapsed, state "normal". A missing
            // "bounds" entry makes the Peer constructor throw, so the window is not added.
            InternalBounds bounds = extractBounds(data);
            String title = (String) data.getOrDefault("title", "");
            boolean visible = (boolean) data.getOrDefault("isVisible", Boolean.FALSE);
            boolean collapsed = (boolean) data.getOrDefault("isCollapsed", Boolean.FALSE);
            WindowState state = WindowState.valueOf(((String) data.getOrDefault("state", "normal")).toUpperCase(Locale.ROOT));
            InternalWindowPeer peer = new Peer(windowId, title, bounds, visible, collapsed, state);
            // Focus and context are applied only when present, leaving the Peer's defaults
            // otherwise.
            if (data.containsKey("isFocused")) {
                boolean focused = (boolean) data.get("isFocused");
                peer.updateFocus(focused);
            }
            if (data.containsKey("context")) {
                Map<String, Object> context = (Map<String, Object>) data.get("context");
                peer.updateContext(context);
            }
            // A waiting registration turns the plain peer into a local peer; if combining throws,
            // the registration fails, and the window is still stored with the plain peer.
            PeerRegistration<?> registration = peers.get(windowId);
            if (registration != null) {
                try {
                    peer = combinePeers(peer, registration);
                } catch (Exception ex) {
                    registration.fail(ex);
                }
            }
            InteropWindow window = new InteropWindow(peer, scheduler);
            // The window is stored before the registration completes, so its waiters can already
            // find it via findById or list; when combining has already failed, complete does
            // nothing.
            windows.put(windowId, window);
            if (registration != null) {
                registration.complete(window);
            }
        }

        /**
         * Indexes the local peer by its local window id, which handleRemoteCommand looks up by
         * "localId".
         */
        private LocalWindowPeer combinePeers(InternalWindowPeer peer, PeerRegistration<?> registration) {
            LocalWindowPeer localPeer = registration.combine(peer);
            LocalWindow localWindow = localPeer.localWindow();
            locals.put(localWindow.getId(), localPeer);
            return localPeer;
        }

        private void processClosed(final String windowId) {
            // Completes the peer's close future and drops every local peer bound to that window
            // id.
            Optional.ofNullable(windows.remove(windowId)).ifPresent(window -> window.peer().completeClose());
            locals.values().removeIf(localPeer -> windowId.equals(localPeer.windowId()));

        }

        private void processContextChanged(final String windowId, final Map<String, Object> data) {
            // This handler does not check the lookup result, so an unknown window id throws inside
            // it, and process catches and logs that.
            InteropWindow window = InteropWindowManager.this.state.windows.get(windowId);
            window.contextChanged(data);
        }

        private void processSnapshot(final List<Map<String, Object>> windows) {
            // Only windows are cleared; local peers and pending registrations survive a snapshot.
            // Each entry carries its id under "id", and an entry that fails is logged and skipped.
            this.windows.clear();
            windows.forEach(data -> {
                String windowId = (String) data.get("id");
                try {
                    processCreated(windowId, data);
                } catch (Exception ex) {
                    log.warn("Could not process window snapshot of data: {}", data, ex);
                }
            });
        }

        private void registerPeer(final String windowId, final PeerRegistration<?> registration) {
            // Stored first so that a later Created event for this id combines with it.
            peers.put(windowId, registration);

            // If the window is already known and not yet local, it is combined now and replaced in
            // the map by a new InteropWindow around the local peer, and the registration completes
            // with that window. An already-local window is kept and returned as is. If combining
            // throws, the registration fails and the new window wraps the original peer.
            Optional.ofNullable(windows.computeIfPresent(windowId, (id, window) -> {
                InternalWindowPeer peer = window.peer();
                if (peer instanceof LocalWindowPeer){
                   return window;
                }
                try {
                    peer = combinePeers(peer, registration);
                } catch (Exception x) {
                    registration.future().completeExceptionally(x);
                }
                return new InteropWindow(peer, scheduler);
            })).ifPresent(registration::complete);
        }
    }
}
