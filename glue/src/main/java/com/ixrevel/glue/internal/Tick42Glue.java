/*
 * Builds and runs one Glue client. The Builder gathers options, and AppContext combines them with
 * config into a gateway connection, a handshake identity and a single-threaded scheduler. State
 * creates, starts and stops the feature modules on that scheduler. buildAsync constructs the
 * AppContext and this object, then schedules State.init, which attaches every peer and manager to
 * the shared connection and opens it. The returned stage completes with this Glue, or, on failure,
 * with the error after what was built has been closed. closeAsync queues State.close on the same
 * thread; when close finishes, the scheduler is disposed and onClose completes.
 */
package com.ixrevel.glue.internal;

import com.sun.jna.Platform;
import com.ixrevel.gateway.authentication.AuthenticationDetails;
import com.ixrevel.gateway.authentication.GatewayAuthenticationProvider;
import com.ixrevel.gateway.authentication.GatewayAuthenticationProviderFactory;
import com.ixrevel.gateway.authentication.NoneGatewayAuthenticationProvider;
import com.ixrevel.gateway.connection.GatewayConnection;
import com.ixrevel.gateway.connection.GatewayConnectionListener;
import com.ixrevel.gateway.connection.TransportState;
import com.ixrevel.gateway.connection.websocket.GatewayWebSocketConnection;
import com.ixrevel.gateway.connection.websocket.GatewayWebSocketConnectionConfig;
import com.ixrevel.gateway.messages.json.GwProtocolSerializer;
import com.ixrevel.glue.Glue;
import com.ixrevel.glue.core.GlueConfig;
import com.ixrevel.glue.core.GlueEvent;
import com.ixrevel.glue.core.GlueException;
import com.ixrevel.glue.core.ReifiedType;
import com.ixrevel.glue.core.bus.Bus;
import com.ixrevel.glue.core.connection.Connection;
import com.ixrevel.glue.core.contexts.SharedContexts;
import com.ixrevel.glue.core.interop.Instance;
import com.ixrevel.glue.core.interop.Interop;
import com.ixrevel.glue.core.metrics.Metrics;
import com.ixrevel.glue.desktop.applications.ApplicationManager;
import com.ixrevel.glue.desktop.channels.Channels;
import com.ixrevel.glue.desktop.intents.Intents;
import com.ixrevel.glue.desktop.layouts.Layouts;
import com.ixrevel.glue.desktop.notifications.Notifications;
import com.ixrevel.glue.desktop.windows.WindowManager;
import com.ixrevel.glue.internal.acs.AcsApplicationManager;
import com.ixrevel.glue.internal.agm.Agm;
import com.ixrevel.glue.internal.bus.MessageBus;
import com.ixrevel.glue.internal.channels.ChannelContexts;
import com.ixrevel.glue.internal.config.TypesafeGlueConfig;
import com.ixrevel.glue.internal.connection.ConnectionManager;
import com.ixrevel.glue.internal.contexts.Contexts;
import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.CompletableFutures;
import com.ixrevel.glue.internal.core.GlueThreadFactory;
import com.ixrevel.glue.internal.core.Nullable;
import com.ixrevel.glue.internal.core.Optionals;
import com.ixrevel.glue.internal.env.InstanceStartingContextRegistry;
import com.ixrevel.glue.internal.env.RunningInstanceData;
import com.ixrevel.glue.internal.env.StartingContextProvider;
import com.ixrevel.glue.internal.env.StartingOptions;
import com.ixrevel.glue.internal.env.StartingOptionsFactory;
import com.ixrevel.glue.internal.excel.ExcelPad;
import com.ixrevel.glue.internal.gateway.GatewayConnectionStateListener;
import com.ixrevel.glue.internal.gateway.GatewayHandshaker;
import com.ixrevel.glue.internal.gateway.agm.DefaultAgmPeer;
import com.ixrevel.glue.internal.gateway.bus.BusPeer;
import com.ixrevel.glue.internal.gateway.bus.DefaultBusPeer;
import com.ixrevel.glue.internal.gateway.context.ContextPeer;
import com.ixrevel.glue.internal.gateway.context.DefaultContextPeer;
import com.ixrevel.glue.internal.gateway.dvc.DvcConnection;
import com.ixrevel.glue.internal.gateway.dvc.DvcServer;
import com.ixrevel.glue.internal.gateway.metrics.DefaultMetricsPeer;
import com.ixrevel.glue.internal.gns.Gns;
import com.ixrevel.glue.internal.intents.IntentManager;
import com.ixrevel.glue.internal.json.InteropModule;
import com.ixrevel.glue.internal.layouts.LayoutsManager;
import com.ixrevel.glue.internal.metrics.DefaultMetrics;
import com.ixrevel.glue.internal.outlook.Outlook;
import com.ixrevel.glue.internal.windows.HeadlessWindowManager;
import com.ixrevel.glue.internal.windows.InteropWindowManager;
import com.ixrevel.glue.internal.windows.sticky.StickyWindowManager;
import com.ixrevel.glue.office.mail.Mail;
import com.ixrevel.glue.office.spreadsheets.Spreadsheets;
import com.ixrevel.sticky.windows.ApplicationData;
import com.ixrevel.sticky.windows.ApplicationType;
import com.ixrevel.sticky.windows.MessageFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

/**
 * The accessors read State fields that init fills in, so before the buildAsync stage completes
 * they may see modules that are not yet set.
 */
public class Tick42Glue implements Glue {
    private static final Logger log = LoggerFactory.getLogger(Tick42Glue.class);

    /**
     * Holds every module reference plus the init and close futures; it starts empty and is filled
     * and emptied by tasks running on the glue scheduler.
     */
    private final State state;
    private final AppContext context;
    /**
     * Completes only after State.close has finished and the scheduler has been disposed, not as
     * soon as closeFuture completes.
     */
    private final CompletionStage<Void> onClose;

    private Tick42Glue(AppContext context) {
        this.context = context;
        state = new State(null);
        // Dispose runs on a boundedElastic worker rather than on the glue thread that completes
        // closeFuture, and onClose follows it; a failed init also reaches this path because init
        // calls close.
        onClose = state.closeFuture.thenRunAsync(context.getScheduler()::dispose, Schedulers.boundedElastic()::schedule);
    }

    @Override
    public String version() {
        return Environment.VERSION;
    }

    @Override
    public String env() {
        // Precedence is the starting options in interop config mode, then the environment config,
        // then the starting options. The starting options are this Glue's (none when unreadable,
        // empty when disabled), not the environment's. The result is null when none has a value.
        if (context.factory().isConfigModeInterop() && context.env() != null && context.env().getEnvironment() != null) {
            return context.env().getEnvironment();
        }

        if (context.config.isDefined(ConfigOption.ENVIRONMENT)) {
            return context.config.getString(ConfigOption.ENVIRONMENT);
        }

        return Optional.ofNullable(context.env())
            .map(StartingOptions::getEnvironment)
            .orElse(null);
    }

    @Override
    public String region() {
        // Same precedence as env(): interop-mode starting options, then the region config entry,
        // then the starting options, else null.
        if (context.factory().isConfigModeInterop() && context.env() != null && context.env().getRegion() != null) {
            return context.env().getRegion();
        }

        if (context.config.isDefined(ConfigOption.REGION)) {
            return context.config.getString(ConfigOption.REGION);
        }

        return Optional.ofNullable(context.env())
            .map(StartingOptions::getRegion)
            .orElse(null);
    }

    @Override
    public Connection connection() {
        return state.connectionManager;
    }

    @Override
    public Interop interop() {
        // Reads agm.agm, so it needs the AgmContext that init builds before any module that takes
        // interop(); before that step it cannot return a value.
        return state.agm.agm;
    }

    @Override
    public SharedContexts contexts() {
        return state.contexts;
    }

    @Override
    public Bus bus() {
        return state.bus;
    }

    @Override
    public Metrics metrics() {
        return state.metrics;
    }

    @Override
    public WindowManager windows() {
        return state.windows;
    }

    @Override
    public Channels channels() {
        return state.channels;
    }

    @Override
    public Notifications notifications() {
        return state.notifications;
    }

    @Override
    public ApplicationManager appManager() {
        return state.appManager;
    }

    @Override
    public Layouts layouts() {
        return state.layouts;
    }

    @Override
    public Intents intents() {
        return state.intents;
    }

    @Override
    public Mail outlook() {
        return state.outlook;
    }

    @Override
    public Spreadsheets excel() {
        return state.excel;
    }

    private CompletionStage<Tick42Glue> init() {
        // State.init runs on the glue thread, and the returned initFuture completes there with
        // this instance or with the init failure.
        context.getScheduler().schedule(state::init);
        return state.initFuture;
    }

    @Override
    public CompletionStage<Void> onClose() {
        return onClose;
    }

    @Override
    public CompletionStage<Void> closeAsync() {
        // This is queued behind any pending init on the same thread, so close never overlaps init.
        // Repeated calls all return the same onClose stage, also once the scheduler is disposed.
        try {
            context.getScheduler().schedule(state::close);
        } catch (RejectedExecutionException alreadyClosed) {
            // Reactor schedulers reject tasks once disposed, and here the scheduler is disposed
            // only after close has run, so there is nothing left to do.
            log.debug("Already closed");
        }
        return onClose();
    }

    @Override
    public <E extends GlueEvent<?>> CompletionStage<GlueEvent.Subscription<E>> on(GlueEvent.Listener<? extends E> handler) {
        // The future completes on the glue thread, after any init or close already queued there.
        CompletableFuture<GlueEvent.Subscription<E>> future = new CompletableFuture<>();

        context.getScheduler().schedule(() -> {
            // The subscription's own closed stage completes directly on closeAsync, and repeated
            // calls return the same completed stage; its event type is reported as null.
            future.complete(new GlueEvent.Subscription<E>() {
                final CompletableFuture<Void> closed = new CompletableFuture<>();

                @Override
                public ReifiedType<E> getEventType() {
                    return null;
                }

                @Override
                public CompletionStage<Void> onClose() {
                    return closed;
                }

                @Override
                public CompletionStage<Void> closeAsync() {
                    closed.complete(null);
                    return closed;
                }
            });
        });

        return future;
    }

    /**
     * Returns null when the option is absent, so callers such as buildHandshaker and
     * buildDvcServer can pass it on as an optional value.
     */
    @Nullable
    private static String getOptionalConfig(GlueConfig config, ConfigOption option) {
        if (config.isDefined(option)) {
            return config.getString(option);
        }

        return null;
    }

    // This can be used in one of three states:
    // - still initializing
    // - in a running state
    // - shutdown

    private class State {
        /**
         * A subscription whose close is routed through the glue thread, so the listener list is
         * changed on the same thread as init and close.
         */
        class ListenerSubscription<E extends GlueEvent<T>,T>  implements GlueEvent.Subscription<E> {
            final CompletableFuture<Void> future = new CompletableFuture<>() ;
            private ReifiedType<E> eventType;
            private ReifiedType<T> sourceType;

            public ReifiedType<T> getSourceType() {
                return sourceType;
            }

            @Override
            public ReifiedType<E> getEventType() {
                return eventType;
            }

            @Override
            public CompletionStage<Void> onClose() {
                return future;
            }

            @Override
            public CompletionStage<Void> closeAsync() {
                // Removal and completion happen together on the glue thread; the future is
                // returned at once and completes when that task runs.
                Tick42Glue.this.context.getScheduler().schedule(() -> {
                    Tick42Glue.this.state.removeListener(this);
                    future.complete(null);
                });

                return future;
            }
        }

        /**
         * ArrayList.remove drops the first equal entry and does nothing when the subscription is
         * absent, so closing twice is harmless for the list.
         */
        private <E extends GlueEvent<T>, T> void removeListener(ListenerSubscription<E, T> subscription) {
            listenerSubscriptions.remove(subscription);
        }

        /**
         * Completed by init, with this Glue on success or with the thrown error after close has
         * run; it is the stage buildAsync hands back.
         */
        private final CompletableFuture<Tick42Glue> initFuture = new CompletableFuture<>();
        /**
         * Completed at the end of close; the constructor chains scheduler disposal and onClose
         * onto it.
         */
        private final CompletableFuture<Void> closeFuture = new CompletableFuture<>();
        /**
         * A plain ArrayList, read and changed only by tasks running on the glue scheduler.
         */
        private final List<ListenerSubscription<?,?>> listenerSubscriptions = new ArrayList<>();

        private ConnectionManager connectionManager;
        private AgmContext agm;
        private ChannelContexts channels;
        private Contexts contexts;
        private Bus bus;
        private BusPeer busPeer;
        private DefaultMetricsPeer metricsPeer;
        private DefaultMetrics metrics;
        private Gns notifications;
        private ContextPeer contextPeer;
        private ExcelPad excel;
        private Outlook outlook;
        private AcsApplicationManager appManager;
        private LayoutsManager layouts;
        private IntentManager intents;
        /**
         * Each guard makes its method run at most once; both flags are read and set only on the
         * glue thread.
         */
        private boolean initCalled;
        private boolean closeCalled;
        /**
         * volatile, unlike the other module fields, so the reference written by initWindowManager
         * is visible to any thread that reads it.
         */
        private volatile InteropWindowManager windows;

        State(@Nullable GlueEvent.Listener<?> initialListeners) {
        }

        /**
         * Pairs the gateway interop peer with the Agm built on it; both share the AppContext
         * connection, handshaker and auth provider.
         */
        private final class AgmContext {
            private final DefaultAgmPeer peer;
            private final Agm agm;

            AgmContext(AppContext context) {
                peer = new DefaultAgmPeer(context.getConnection(), context.handshaker(), context.authProvider());
                agm = new Agm(peer, context.getScheduler());
            }

            /**
             * Starts the Agm before its peer; stop runs them in the reverse order.
             */
            void start() {
                agm.start();
                peer.start();
            }

            void stop() {
                // Any exception is logged rather than rethrown, so State.close goes on with its
                // later steps.
                try {
                    peer.stop();
                    agm.stop();
                } catch (Exception ex) {
                    log.error("Failed to destroy client", ex);
                }
            }

            public Instance instance() {
                return agm.instance();
            }
        }

        /**
         * Order matters: interop() must be usable before channels, excel, notifications, layouts,
         * outlook and the window manager take it, and every peer is created and started before
         * context.start() opens the connection.
         */
        private void init() {
            if (initCalled) {
                return;
            }

            initCalled = true;
            log.debug("Starting initialization");
            GlueConfig config = context.config;

            try {
                GatewayConnection gatewayConnection = context.getConnection();
                // Registers the AppContext state listener on the connection that all peers below
                // share.
                gatewayConnection.addListener(context.connectionListener);
                connectionManager = new ConnectionManager(gatewayConnection, context.getScheduler());
                connectionManager.start();
                // Only constructed here; it starts later, after the context, bus and metrics peers
                // and their modules are running.
                agm = new AgmContext(context);
                contextPeer = new DefaultContextPeer(gatewayConnection, context.handshaker(), context.authProvider());
                contextPeer.start();
                contexts = new Contexts(contextPeer, context.getScheduler());
                busPeer = new DefaultBusPeer(gatewayConnection, context.handshaker, context.authProvider());
                busPeer.start();
                bus = new MessageBus(busPeer, context.getScheduler());
                metricsPeer = new DefaultMetricsPeer(gatewayConnection, context.handshaker(), context.authProvider());
                metricsPeer.start();
                metrics = new DefaultMetrics(metricsPeer, context.getScheduler(), context.getEnhancerFunction());
                metrics.start();
                // Channels reuse the context peer and the Contexts built on it, plus interop.
                channels = new ChannelContexts(contextPeer, contexts, interop());
                channels.start();
                excel = new ExcelPad(interop(), context.getScheduler());
                excel.start();
                agm.start();
                // Opens the gateway connection, after every peer has been started above.
                context.start();
                notifications = new Gns(interop());
                // Emits the Interop only after the interop peer reports ready, so the registry
                // sees it only once the peer is ready.
                Mono<Interop> interopMono = agm.peer.ready()
                    .then(Mono.fromSupplier(Tick42Glue.this::interop));
                InstanceStartingContextRegistry registry = new InstanceStartingContextRegistry(context.factory(), interopMono);
                // The app manager receives this Glue itself, and the layouts and intents managers
                // below use it.
                appManager = new AcsApplicationManager(Tick42Glue.this, context, registry);
                layouts = new LayoutsManager(interop(), context.getScheduler(), appManager());
                intents = new IntentManager(agm.agm, appManager(), context.getScheduler());
                intents.start();
                outlook = new Outlook(interop());
                // The window manager is built last, and initFuture completes only after its
                // start() returns.
                initWindowManager(config, registry);
                initFuture.complete(Tick42Glue.this);
            } catch (Throwable ex) {
                // The caller gets no Glue to close, so what init opened or started is closed here.
                close();
                // By this point close has completed closeFuture, so the scheduler is also disposed
                // for a failed build.
                initFuture.completeExceptionally(ex);
            }
        }

        /**
         * Chooses the sticky manager when it can be built and falls back to the headless one; both
         * share the interop, channels, context and starting-context provider.
         */
        private void initWindowManager(GlueConfig config, StartingContextProvider contextProvider) {
            ApplicationData data;

            // In isCitrix mode the id joins host and pid, for example host ws01 and pid 4321 give
            // "ws01_4321" with type CITRIX; otherwise it is just "4321".
            if (context.isCitrix()) {
                data = new ApplicationData(
                    String.format("%s_%d", Environment.getHost(), Environment.getPid()),
                    ApplicationType.CITRIX);
            } else {
                data = new ApplicationData(String.valueOf(Environment.getPid()));
            }

            MessageFactory factory = new MessageFactory(data);

            // All three must hold: the CITRIX type was not chosen, the platform is Windows, and
            // windows.sticky-agent is configured with the agent value.
            if (data.getType() != ApplicationType.CITRIX &&
                Platform.isWindows() &&
                config.isDefined(ConfigOption.WINDOWS_STICKY_AGENT)) {
                log.info("Will try to use sticky window manager.");

                try {
                    windows = new StickyWindowManager(
                        agm.agm,
                        Mono.justOrEmpty(channels),
                        context,
                        config.getString(ConfigOption.WINDOWS_STICKY_AGENT),
                        factory,
                        contextProvider);
                } catch (Exception ex) {
                    // The failure is only logged; windows stays null, so the headless branch below
                    // takes over.
                    log.warn("Failed to initialize sticky window manager. Falling back to headless", ex);
                }
            }

            // Reached when the sticky conditions fail or its constructor threw.
            if (windows == null) {
                log.info("Will use headless window manager.");
                windows = new HeadlessWindowManager(
                    agm.agm,
                    Mono.justOrEmpty(channels),
                    context,
                    factory,
                    contextProvider);
            }

            windows.start();
        }

        /**
         * Stops modules roughly in reverse of how init built them, ending with the connection, dvc
         * server and connection manager; it is also the cleanup for a partly finished init.
         */
        private void close() {
            if (closeCalled) {
                return;
            }
            closeCalled = true;
            log.debug("Shutdown initiated");

            // Channels are stopped first, while the contexts and interop they use are still up.
            if (channels != null) {
                try {
                    channels.stop();
                } catch (Exception ex) {
                    log.error("Failed to stop channels.", ex);
                }
            }

            if (contexts != null) { // TODO: Possibly closeAsync() instead?
                // Set to null after closing, so contexts() returns null from then on; metrics is
                // handled the same way below.
                contexts.close();
                contexts = null;
            }

            // Each stop has its own try, so an exception from one module, including a member a
            // failed init never set, is logged and the later stops still run.
            try {
                windows.stop();
            } catch (Exception ex) {
                log.error("Failed to stop windows", ex);
            }

            try {
                contextPeer.stop();
            } catch (Exception ex) {
                log.error("Failed to stop context peer", ex);
            }

            try {
                busPeer.stop();
            } catch (Exception ex) {
                log.error("Failed to stop bus peer", ex);
            }

            // Metrics is stopped before its peer.
            if (metrics != null) {
                metrics.stop();
                metrics = null;
            }

            try {
                metricsPeer.stop();
            } catch (Exception ex) {
                log.error("Failed to stop metrics peer", ex);
            }

            try {
                // The returned stage is not awaited; only an exception thrown synchronously is
                // caught.
                appManager.closeAsync();
            } catch (Exception ex) {
                log.error("Failed to stop app manager", ex);
            }

            try {
                intents.stop();
            } catch (Exception ex) {
                log.error("Failed to stop intents", ex);
            }

            try {
                layouts.closeAsync();
            } catch (Exception ex) {
                log.error("Failed to stop layouts manager", ex);
            }

            try {
                agm.stop();
            } catch (Exception ex) {
                log.error("Failed to stop agm", ex);
            }

            try {
                // Closes the gateway connection and, when present, the dvc server.
                context.close();
            } catch (Exception ex) {
                log.error("Failed to close connection", ex);
            }

            try {
                // The connection manager is closed after the connection itself.
                connectionManager.close();
            } catch (Exception e) {
                log.error("Failed to close connection manager", e);
            }

            log.debug("Shutdown complete");
            // Completing this triggers scheduler disposal, and then onClose completes.
            closeFuture.complete(null);
        }
    }

    /**
     * Each call returns a new Builder with default config loading and environment-derived starting
     * options.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Collects settings only; nothing is loaded or connected until buildAsync creates the
     * AppContext.
     */
    public static class Builder implements Glue.Builder {
        /**
         * Called once, inside the AppContext constructor, so config is read at build time.
         */
        private Supplier<GlueConfig> configLoader = () -> new TypesafeGlueConfig.Loader().getInitialConfig();
        private String appName = null;

        private GlueEvent.Listener<?>[] initialListeners;
        /**
         * Supplies empty options for disableStartingContext and reads starting options from the
         * environment when none were given.
         */
        private StartingOptionsFactory factory = new StartingOptionsFactory();
        @Nullable
        private StartingOptions startingOptions;
        @Nullable
        private GatewayConnection connection;
        private Consumer<Glue> shutdownRequestListener;
        /**
         * Defaults to the shared DEFAULT_TEXT_EXTRACTOR instance, which getEnhancerFunction
         * recognises by identity.
         */
        private BiFunction<?,?,String> clickStreamComponentTextExtractor = AppContext.DEFAULT_TEXT_EXTRACTOR;

        public Builder withConnection(GatewayConnection connection) {
            this.connection = connection;
            return this;
        }

        @Override
        public Builder disableStartingContext() {
            // Non-null empty options stop AppContext from falling back to the environment, because
            // buildStartingOptions consults it only when the options are null.
            return withStartingOptions(factory.getEmptyOptions());
        }

        @Override
        public <C,D> Builder withClickStreamMetrics(@Nullable BiFunction<C,D,String> function) {
            // Null is accepted here, and getEnhancerFunction gives it a meaning that depends on
            // metrics.click-stream.
            this.clickStreamComponentTextExtractor = function;
            return this;
        }

        public Builder withStartingOptions(final StartingOptions startingOptions) {
            // Options given here take precedence over those read from the environment.
            this.startingOptions = Check.notNull(startingOptions, "startingOptions");
            return this;
        }

        @Override
        public Builder withConfigLoader(Supplier<GlueConfig> configLoader) {
            this.configLoader = Check.notNull(configLoader, "configLoader");
            return this;
        }

        @Override
        public Builder withApplicationName(String applicationName) {
            appName = Check.notNull(applicationName, "applicationName");
            return this;
        }

        @Override
        public Builder withShutdownRequestListener(Consumer<Glue> shutdownRequestListener) {
            this.shutdownRequestListener = Check.notNull(shutdownRequestListener, "shutdownRequestListener");
            return this;
        }

        public Builder withArgs(final String... args) {
            return this;
        }

        public Builder withInitialListener(final GlueEvent.Listener<?>... listeners) {
            this.initialListeners = listeners;
            return this;
        }

        @Override
        public CompletionStage<Tick42Glue> buildAsync() {
            try {
                AppContext context = new AppContext(configLoader, factory, connection, startingOptions, appName, shutdownRequestListener, clickStreamComponentTextExtractor);
                Tick42Glue glue = new Tick42Glue(context);
                return glue.init();
            } catch (Throwable ex) {
                return CompletableFutures.failedFuture(ex);
            }
        }
    }

    /**
     * Holds per-instance settings and resources: config, starting options, the connection, dvc
     * server, handshaker, auth provider and the single glue scheduler.
     */
    static class AppContext implements InternalContext {
        /**
         * 100 * 1024 * 1024 = 104,857,600 bytes, used when gateway.ws.max-message-size is absent.
         */
        static final int DEFAULT_MAX_MESSAGE_SIZE = 100 * 1024 * 1024; // 100MiB
        /**
         * At least three, for example 3 on a two-core machine and 8 on an eight-core one.
         */
        static final int DEFAULT_MAX_POOL_SIZE = Math.max(3, Runtime.getRuntime().availableProcessors());
        /**
         * Returns null for every input; it is compared by reference to tell the default from a
         * caller-supplied or null extractor.
         */
        static final BiFunction<?,?, String> DEFAULT_TEXT_EXTRACTOR = (c, d) -> null;

        /**
         * Shared by every AppContext in the process, so generated names differ, such as app0@4321
         * then app1@4321.
         */
        private static final AtomicInteger applicationCounter = new AtomicInteger();

        private final GlueConfig config;
        private final Consumer<Glue> shutdownRequestListener;
        private final DvcServer dvcServer;
        private final GatewayConnection connection;
        private final String application;
        private final GatewayHandshaker handshaker;
        private final GatewayAuthenticationProvider authenticationProvider;
        private final Scheduler scheduler;
        private final StartingOptionsFactory optionsFactory;
        @Nullable
        private final StartingOptions startingOptions;
        @Nullable private final BiFunction<?,?,String> enhancerFunction;

        /**
         * Resets readiness only on a transition away from Connected: a fresh, incomplete
         * applicationReady replaces the old one, while repeated non-connected states before any
         * connect change nothing.
         */
        private final GatewayConnectionListener connectionListener = new GatewayConnectionStateListener() {
            private boolean connected;

            public void onStateChanged(
                GatewayConnection connection,
                TransportState state,
                String message) {
                // Synchronized on the AppContext, like applicationReady(), so a reader never sees
                // a half-made swap.
                synchronized (AppContext.this) {
                    if (state == TransportState.Connected) {
                        connected = true;
                    } else if (connected) {
                        connected = false;
                        applicationReady = new CompletableFuture<>();
                    }
                }
            }
        };

        /**
         * Replaced, never completed, by code in this class; callers get whichever future is
         * current when they ask.
         */
        private CompletableFuture<Void> applicationReady = new CompletableFuture<>();

        /**
         * Field order matters: options first, then config, the name, the scheduler (named after
         * the name), the dvc server, the connection (which uses the URL, dvc data and scheduler),
         * then the auth provider before the handshaker that reads it.
         */
        AppContext(Supplier<GlueConfig> configLoader,
                   StartingOptionsFactory optionsFactory,
                   @Nullable GatewayConnection connection,
                   @Nullable StartingOptions startingOptions,
                   @Nullable String applicationName,
                   @Nullable Consumer<Glue> shutdownRequestListener,
                   @Nullable BiFunction<?,?,String> enhancerFunction
        ) {
            this.optionsFactory = optionsFactory;
            // Calls factory(), which reads optionsFactory, so that field has to be set on the line
            // before.
            this.startingOptions = buildStartingOptions(startingOptions);
            this.config = configLoader.get();
            this.shutdownRequestListener = shutdownRequestListener;
            this.enhancerFunction = enhancerFunction;
            application = buildApplication(applicationName);

            scheduler = buildScheduler();
            // The server is built only in isCitrix mode without a supplied connection or with a
            // supplied websocket one; for example, without isCitrix the skip flag is true and no
            // server starts.
            dvcServer = buildDvcServer(!isCitrix() || (connection != null && !(connection instanceof GatewayWebSocketConnection)));
            this.connection = buildConnection(connection);
            this.connection.addListener(connectionListener);
            // Runs after the connection is built, since the proxy is added to that connection.
            maybeAddDvcProxy();
            authenticationProvider = buildAuthenticationProvider();
            handshaker = buildHandshaker();
        }

        /**
         * For a websocket connection with a dvc server, routes the gateway host and port through a
         * local proxy on the dvc server's port; a URI with host gw and port 8385 adds "gw:8385",
         * and URI.getPort yields -1 when the URI has no port.
         */
        private void maybeAddDvcProxy() {
            if (dvcServer != null && connection instanceof GatewayWebSocketConnection) {
                try {
                    int port = dvcServer.getLocalPort();

                    DvcConnection.DvcProxy proxy = new DvcConnection.DvcProxy(port);

                    URI uri = new URI(this.connection.getConnectionUri());

                    proxy.getIncludedAddresses().add(uri.getHost() + ":" + uri.getPort());

                    ((GatewayWebSocketConnection)this.connection).addProxy(proxy);
                } catch (Exception ex) {
                    // Wraps any failure, so the constructor and buildAsync fail with a
                    // GlueException.
                    throw new GlueException("Failed to create virtual channel proxy", ex);
                }
            }
        }

        /**
         * Explicit options win; otherwise the factory reads them from the environment, and null
         * means none could be found.
         */
        private StartingOptions buildStartingOptions(@Nullable StartingOptions startingOptions) {
            if (startingOptions != null) {
                return startingOptions;
            }

            return factory().startingOptionsFromEnvironment().orElse(null);
        }

        /**
         * Precedence: the builder name, the starting options name, the application config entry,
         * then a generated "app<counter>@<pid>" such as "app0@4321".
         */
        private String buildApplication(@Nullable String applicationName) {
            if (applicationName != null) {
                return applicationName;
            }

            if (Optional.ofNullable(startingOptions).map(StartingOptions::getName).isPresent()) {
                return startingOptions.getName();
            }

            if (config.isDefined(ConfigOption.APPLICATION)) {
                return config.getString(ConfigOption.APPLICATION);
            }

            return String.format("app%d@%d", applicationCounter.getAndIncrement(), Environment.getPid());
        }

        /**
         * Builds the credentials and identity the gateway handshake sends; a gateway token in the
         * starting options overrides every auth config entry.
         */
        private GatewayHandshaker buildHandshaker() {
            String method;
            @Nullable
            String token;
            @Nullable String user;
            String password;
            @Nullable Object providerContext;

            // Token path: the method is "gateway-token", with no user or provider context and an
            // empty password.
            if (startingOptions != null && startingOptions.getGwToken() != null) {
                method = "gateway-token";
                token = startingOptions.getGwToken();
                user = null;
                password = "";
                providerContext = null;
            } else {
                method = config.getString(ConfigOption.AUTH_METHOD);
                token = getOptionalConfig(config, ConfigOption.AUTH_TOKEN);

                // join() blocks until the dvc server resolves; with an instance the user name
                // comes from its auth data, otherwise from auth.username.
                RunningInstanceData instanceData = dvcServer != null ? dvcServer.runningInstance().join() : null;

                if (instanceData != null) {
                    user = instanceData.getAuth().getUserName();
                } else {
                    user = config.getString(ConfigOption.AUTH_USER_NAME);
                }

                password = config.getString(ConfigOption.AUTH_PASSWORD);
                if (config.isDefined(ConfigOption.AUTH_PROVIDER_CONTEXT)) {
                    providerContext = config.getUnknown(ConfigOption.AUTH_PROVIDER_CONTEXT);
                } else {
                    providerContext = null;
                }
            }

            // Relies on authenticationProvider having been set before this method runs; with that
            // provider an empty password is replaced by the user name.
            if (this.authenticationProvider instanceof NoneGatewayAuthenticationProvider && password.isEmpty()) {
                password = user;
            }

            var authDetails = new AuthenticationDetails(
                method,
                user,
                password,
                token,
                providerContext,
                null
            );

            // LinkedHashMap keeps the insertion order of the identity entries.
            Map<String, Object> identity = new LinkedHashMap<>();
            identity.put("application", getApplication());
            identity.put("id", "?");
            identity.put("machine", Environment.getHost());
            identity.put("pid", Environment.getPid());
            identity.put("api", "Java Glue42 " + Environment.VERSION);

            // The instance comes from the starting options when present; otherwise isCitrix mode
            // adds a random UUID, and other modes leave it out.
            Optionals.ifPresentOrElse(Optional.ofNullable(startingOptions).map(StartingOptions::getInstanceId),
                (instanceId) -> identity.put("instance", instanceId),
                () -> { if (isCitrix()) {
                    identity.put("instance", UUID.randomUUID().toString());
                }}
            );

            return new GatewayHandshaker(authDetails, identity);
        }

        /**
         * The token path passes an empty provider name to the factory; other paths use
         * auth.provider.
         */
        private GatewayAuthenticationProvider buildAuthenticationProvider() {
            String provider;

            if (startingOptions != null && startingOptions.getGwToken() != null) {
                provider = "";
            } else {
                provider = config.getString(ConfigOption.AUTH_PROVIDER);
            }

            return GatewayAuthenticationProviderFactory.createProvider(provider);
        }

        /**
         * Precedence: the starting options URL, then the URL reported by the dvc running instance,
         * then gateway.url.
         */
        @Nullable
        private String gatewayUrl() {
            if (startingOptions != null && startingOptions.getGwURL() != null) {
                return startingOptions.getGwURL();
            }

            if (dvcServer != null) {
                // Blocks until the dvc handshake resolves, if buildDvcServer kept a server that
                // had not yet resolved.
                RunningInstanceData desktopInstance = dvcServer.runningInstance().join();

                if (desktopInstance == null) {
                    // buildDvcServer drops the server only when it has already resolved to null,
                    // so a later null result ends up here.
                    throw new IllegalStateException("DvcServer must be null when running instance completes with null");
                }

                return desktopInstance.getGwURL();
            }

            return config.getString(ConfigOption.GATEWAY_URL);
        }

        /**
         * A supplied connection is returned unchanged; none of the gateway.* settings below are
         * applied to it.
         */
        private GatewayConnection buildConnection(@Nullable GatewayConnection connection) {
            if (connection != null) {
                return connection;
            }

            GatewayWebSocketConnectionConfig connectionConfig = new GatewayWebSocketConnectionConfig();
            connectionConfig.setUri(gatewayUrl());

            connectionConfig.setEndpointIdentificationAlgorithm("https");

            if (config.isDefined(ConfigOption.GATEWAY_HEARTBEAT_INTERVAL)) {
                connectionConfig.setHeartbeatInterval(config.getDuration(ConfigOption.GATEWAY_HEARTBEAT_INTERVAL).toMillis());
            }

            int maxMessageSize = DEFAULT_MAX_MESSAGE_SIZE;

            if (config.isDefined(ConfigOption.GATEWAY_MAX_MESSAGE_SIZE)) {
                // The byte count is narrowed with an int cast, so only sizes that fit in an int
                // keep their value.
                maxMessageSize = (int) config.getBytes(ConfigOption.GATEWAY_MAX_MESSAGE_SIZE).longValue();
            }

            connectionConfig.setMaxTextMessageSize(maxMessageSize);

            int maxThreadPoolSize = DEFAULT_MAX_POOL_SIZE;
            if (config.isDefined(ConfigOption.GATEWAY_MAX_POOL_SIZE)) {
                // Overrides the DEFAULT_MAX_POOL_SIZE of at least three.
                maxThreadPoolSize = config.getInt(ConfigOption.GATEWAY_MAX_POOL_SIZE);
            }

            connectionConfig.setMaxThreadPoolSize(maxThreadPoolSize);

            if (config.isDefined(ConfigOption.GATEWAY_UPGRADE_TIMEOUT))
                connectionConfig.setUpgradeTimeout(config.getDuration(ConfigOption.GATEWAY_UPGRADE_TIMEOUT).toMillis());

            // Connection callbacks run on the glue scheduler, the same thread as init and close.
            return new GatewayWebSocketConnection(
                connectionConfig,
                new GwProtocolSerializer(Collections.singletonList(new InteropModule())),
                scheduler::schedule,
                Thread::new
            );
        }

        /**
         * Returns null when skipped or when the channel has already failed; a server whose outcome
         * is still pending is kept, and later joins wait for it.
         */
        private DvcServer buildDvcServer(boolean skip) {
            DvcServer server = null;
            if (!skip) {
                final String channelName = getOptionalConfig(config, ConfigOption.DVC_NAME);
                // The channel name may be null when dvc.name is not configured.
                server = new DvcServer(0, channelName);

                if (config.isDefined(ConfigOption.DVC_HANDSHAKE_TIMEOUT)) {
                    server.setHandshakeTimeout(config.getDuration(ConfigOption.DVC_HANDSHAKE_TIMEOUT));
                }

                if (config.isDefined(ConfigOption.DVC_HANDSHAKE_MAX_SIZE)) {
                    server.setHandshakeMaxSize(config.getBytes(ConfigOption.DVC_HANDSHAKE_MAX_SIZE));
                }

                // Identifies this process to the other side of the channel by its application name
                server.addHandshakeData("applicationName", getApplication());
                // Handshake data is added before start(), so it is set before the server starts.
                server.addHandshakeData("javaSdkVersion", Environment.VERSION);
                server.start();

                // NOTE: DvcServer completes with null when we fail to get a dvc connection. We can then continue without valid hello data.
                if (server.runningInstance().isDone() && server.runningInstance().join() == null) {
                    log.warn("Failed to connect to a Dynamic Virtual Channel. See previous logs for more details.");
                    try {
                        // A close failure is only logged, and finally still clears the reference
                        // so the server is treated as absent.
                        server.close();
                    } catch (Exception ex) {
                        log.warn("Failed to stop dvc server", ex);
                    } finally {
                        server = null;
                    }
                }
            }

            return server;
        }

        /**
         * One daemon thread named from the application, such as "glue-app0@4321-main", serialises
         * all glue work; uncaught errors are logged with the thread group name.
         */
        private Scheduler buildScheduler() {
            return Schedulers.newSingle(GlueThreadFactory.builder("glue-" + application + "-main")
                .uncaughtExceptionHandler((t, e) -> log.error("Glue scheduler in group {} failed with an uncaught exception", t.getThreadGroup().getName(), e))
                .nonBlocking()
                .daemon()
                .build());
        }

        @Override
        public String getApplication() {
            return application;
        }

        /**
         * Synchronized with the connection listener that swaps the future on disconnect.
         */
        @Override
        public final synchronized CompletableFuture<Void> applicationReady() {
            return applicationReady;
        }

        @Override
        public Consumer<Glue> getShutdownRequestListener() {
            return shutdownRequestListener;
        }

        /**
         * Examples: click-stream false gives null whatever was set; a null extractor with
         * click-stream true gives DEFAULT_TEXT_EXTRACTOR; a null extractor with click-stream unset
         * stays null.
         */
        @Nullable
        BiFunction<?, ?, String> getEnhancerFunction() {
            // Skip click stream metrics if explicitly disabled
            if (config.isDefined(ConfigOption.METRICS_CLICK_STREAM) && !config.getBoolean(ConfigOption.METRICS_CLICK_STREAM))
                return null;

            // A custom or null extractor was given; a null one falls back to the default
            // when click stream is explicitly enabled in config
            if (enhancerFunction != DEFAULT_TEXT_EXTRACTOR) {
                if (enhancerFunction == null
                    && config.isDefined(ConfigOption.METRICS_CLICK_STREAM)
                    && config.getBoolean(ConfigOption.METRICS_CLICK_STREAM)) {
                    return DEFAULT_TEXT_EXTRACTOR;
                }
                return enhancerFunction;
            }

            // The default extractor is used as is
            return enhancerFunction;
        }

        /**
         * Empty when there are no starting options or they carry no instance id.
         */
        @Override
        public Optional<String> getInstanceId() {
            return Optional.ofNullable(startingOptions).map(StartingOptions::getInstanceId);
        }

        @Override
        public Scheduler getScheduler() {
            return scheduler;
        }

        @Override
        public GatewayConnection getConnection() {
            return connection;
        }

        @Override
        public boolean isCitrix() {
            // Citrix mode is signalled by a --gdCitrix command line argument
            return Arrays.stream(Environment.getCommandLineArgs())
                .skip(1)
                .anyMatch(x -> x.startsWith("--gdCitrix"));
        }

        /**
         * Called by State.init once every peer has started.
         */
        void start() {
            connection.open();
        }

        /**
         * The listener is removed before closing, so the state changes close causes do not replace
         * applicationReady; each part has its own try, so the dvc server is still closed if the
         * connection fails.
         */
        void close() {
            try {
                connection.removeListener(connectionListener);
                connection.close();
            } catch (Exception ex) {
                log.error("Failed to close connection", ex);
            }

            if (dvcServer != null) {
                try {
                    dvcServer.close();
                } catch (Exception ex) {
                    log.error("Failed to close dvc server", ex);
                }
            }
        }

        /**
         * The resolved starting options: those given to the builder, else those from the
         * environment, else null.
         */
        @Nullable
        public StartingOptions env() {
            return startingOptions;
        }

        StartingOptionsFactory factory() {
            return optionsFactory;
        }

        public GatewayHandshaker handshaker() {
            return handshaker;
        }

        public GatewayAuthenticationProvider authProvider() {
            return authenticationProvider;
        }
    }

    /**
     * Config keys read through GlueConfig; each constant's path() is the dotted key, such as
     * "gateway.ws.max-message-size".
     */
    enum ConfigOption implements GlueConfig.Option {
        APPLICATION("application"),

        GATEWAY_URL("gateway.url"),
        GATEWAY_MAX_MESSAGE_SIZE("gateway.ws.max-message-size"),
        GATEWAY_MAX_POOL_SIZE("gateway.ws.max-pool-size"),
        GATEWAY_HEARTBEAT_INTERVAL("gateway.ws.heartbeat-interval"),
        GATEWAY_UPGRADE_TIMEOUT("gateway.ws.upgrade-timeout"),

        DVC_NAME("dvc.name"),
        DVC_HANDSHAKE_TIMEOUT("dvc.handshake.timeout-interval"),
        DVC_HANDSHAKE_MAX_SIZE("dvc.handshake.max-size"),

        AUTH_PROVIDER("auth.provider"),
        AUTH_PROVIDER_CONTEXT("auth.provider-context"),
        AUTH_METHOD("auth.method"),
        AUTH_USER_NAME("auth.username"),
        AUTH_PASSWORD("auth.password"),
        AUTH_TOKEN("auth.token"),

        INTEROP_SERVER("interop.instance"),

        ENVIRONMENT("environment"),
        REGION("region"),
        WINDOWS_STICKY_AGENT("windows.sticky-agent"),

        METRICS_CLICK_STREAM("metrics.click-stream");

        private final String path;

        /**
         * The path is fixed per constant and returned as is by path().
         */
        ConfigOption(String path) {
            this.path = path;
        }

        @Override
        public String path() {
            return path;
        }
    }
}
