/*
 * Keeps one WebSocket connection to a gateway server and reconnects it after it drops. The
 * constructor builds a Jetty HttpClient and WebSocketClient from the config, and open() creates
 * the heartbeat sender and dispatcher executor and then starts the client. Once the client has
 * started, its lifecycle listener calls reconnect(), which connects with a fresh socket listener;
 * that listener's callbacks feed connect, close, error and text events into the handlers here, and
 * state changes go through StateManager. Requests that carry a request id wait in serviceRequests
 * until a response with the same id arrives, their timeout fires, or close() cancels them. After
 * each disconnect, reconnection is scheduled with the next period from the reconnection bag, until
 * the bag runs out.
 */
package com.ixrevel.gateway.connection.websocket;

import com.ixrevel.gateway.connection.GatewayConnection;
import com.ixrevel.gateway.connection.GatewayConnectionException;
import com.ixrevel.gateway.connection.GatewayConnectionListener;
import com.ixrevel.gateway.connection.TransportState;
import com.ixrevel.gateway.connection.reconnect.ReconnectionPeriod;
import com.ixrevel.gateway.connection.reconnect.ReconnectionPeriodsBag;
import com.ixrevel.gateway.messages.GatewayMessage;
import com.ixrevel.gateway.messages.GatewayMessageType;
import com.ixrevel.gateway.messages.GatewayRequestResponse;
import com.ixrevel.gateway.messages.global.HelloRequest;
import com.ixrevel.gateway.messages.global.Ping;
import com.ixrevel.gateway.messages.global.WelcomeResponse;
import com.ixrevel.gateway.messages.json.GwProtocolSerializer;

import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.ProxyConfiguration;
import org.eclipse.jetty.io.MappedByteBufferPool;
import org.eclipse.jetty.util.component.LifeCycle;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.util.thread.ScheduledExecutorScheduler;
import org.eclipse.jetty.util.thread.Scheduler;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.UpgradeException;
import org.eclipse.jetty.websocket.api.WebSocketListener;
import org.eclipse.jetty.websocket.api.WriteCallback;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WebSocket connection to the Gateway server
 */
@SuppressWarnings("WeakerAccess")
public class GatewayWebSocketConnection implements GatewayConnection {
    private static final Logger logger = LoggerFactory.getLogger(GatewayWebSocketConnection.class);
    /**
     * Static and shared by every instance, so each connection gets its own index starting at 1,
     * which toString shows.
     */
    private static final AtomicLong connectionIndexCounter = new AtomicLong();
    private final ReconnectionPeriodsBag reconnectionBag;
    private final GwProtocolSerializer serializer;
    /**
     * Pending requests keyed by request id. HashMap is not thread-safe, so every access
     * synchronizes on the map itself.
     */
    private final Map<String, CompletableFuture<? extends GatewayRequestResponse>> serviceRequests = new HashMap<>();
    private final WebSocketClient wsClient;
    /**
     * Set by onWsConnected and cleared on disconnect or stop. It is volatile because isConnected
     * and sends read it from threads other than the Jetty callback threads that write it.
     */
    private volatile Session wsSession;
    /**
     * Either given by the caller or created in open(). Request and write futures are completed on
     * it, so their non-async dependent stages run on this executor rather than on the Jetty thread
     * that reported the event.
     */
    private Executor executor;
    private Scheduler.Task reconnectionTask;
    /**
     * Starts true. The first scheduleReconnection after a connection (or at startup) sets it to
     * false, and a Connected state sets it back to true. Trace: at start reconnect logs at info
     * and goes Pending; a ConnectException then gives Disconnected at info; scheduleReconnection
     * flips the flag and logs at info; every later Pending and retry logs only at debug.
     */
    private boolean wasConnectedOrFirstAttempt = true;

    /**
     * Adapts a Jetty write result to the caller's future. Heartbeat pings pass a null future, so
     * their success is only logged, and their failure reaches the error handler with a null
     * future.
     */
    private WriteCallback wsWriteCallback(final CompletableFuture<Void> future) {
        return new WriteCallback() {
            @Override
            public void writeSuccess() {
                logger.debug("WriteSuccess ({})", GatewayWebSocketConnection.this);
                if (future != null) {
                    // Completes on the dispatcher executor, not on the Jetty thread that reported
                    // the write.
                    executor.execute(() -> future.complete(null));
                }
            }

            @Override
            public void writeFailed(final Throwable x) {
                logger.debug("WriteFailed ({})", GatewayWebSocketConnection.this);
                // The failure and the future both go to StateManager.onError, which decides how to
                // finish the future.
                onWsClientError(future, x);
            }
        };
    }

    /**
     * Of the lifecycle events, only started, stopping and failure have handlers. Started makes the
     * first connection attempt, and stopping tears down the session, the heartbeat and any pending
     * reconnect.
     */
    private final LifeCycle.Listener wsLifecycleListener = new LifeCycle.Listener() {
        @Override
        public void lifeCycleStopping(final LifeCycle event) {
            onWsClientStopping();
        }

        @Override
        public void lifeCycleStopped(final LifeCycle event) {
        }

        @Override
        public void lifeCycleStarting(final LifeCycle event) {
        }

        @Override
        public void lifeCycleStarted(final LifeCycle event) {
            onWsClientStarted();
        }

        @Override
        public void lifeCycleFailure(final LifeCycle event, final Throwable cause) {
            onWsClientError(null, cause);
        }
    };

    private final URI gatewayUri;
    private final ThreadFactory threadFactory;
    private final StateManager transportState;
    private final boolean ownExecutor;
    /**
     * Null leaves the ClientUpgradeRequest's own timeout unchanged. Otherwise the value is read as
     * milliseconds in reconnect().
     */
    private final Long upgradeTimeout;
    private final long heartbeatInterval;
    private final long connectionIndex;
    /**
     * Created in open(), so it is null before the first open().
     */
    private HeartbeatSender heartbeatSender;

    /**
     * Initializes the class.
     *
     * @param config GW connection configuration parameters
     */
    public GatewayWebSocketConnection(final GatewayWebSocketConnectionConfig config) {
        // A null executor makes the connection create and own its own dispatcher in open().
        this(config, new GwProtocolSerializer(), null, Thread::new);
    }

    public GatewayWebSocketConnection(final GatewayWebSocketConnectionConfig config, Executor executor) {
        this(config, new GwProtocolSerializer(), executor, Thread::new);
    }

    /**
     * Initializes the class.
     *
     * @param config GW connection configuration parameters
     * @param serializer WS serializer
     * @param executor Thread pool
     * @param threadFactory Thread factory
     */
    public GatewayWebSocketConnection(final GatewayWebSocketConnectionConfig config, final GwProtocolSerializer serializer, final Executor executor, final ThreadFactory threadFactory) {
        logger.info("Initializing GatewayWebSocketConnection using {}", config);
        this.connectionIndex = connectionIndexCounter.incrementAndGet();
        this.serializer = serializer;
        final String uri = config.getUri();
        if (uri == null) {
            // A missing URI fails here, and a malformed one is wrapped below, so gatewayUri is
            // never null after construction.
            throw new GatewayConnectionException("gwUri not specified");
        }
        try {
            this.gatewayUri = new URI(uri);
        } catch (final URISyntaxException e) {
            throw new GatewayConnectionException("Error parsing uri from " + uri, e);
        }
        logger.info("Constructing GW connection to {}", gatewayUri);

        this.ownExecutor = executor == null;
        if (!ownExecutor) {
            this.executor = executor;
        }
        this.threadFactory = threadFactory;
        // The lambda reads this.executor when it runs, not now, so it picks up the executor
        // created later in open() when ownExecutor is true.
        this.transportState = new StateManager(this, action -> this.executor.execute(action));
        final SslContextFactory.Client sslContextFactory = new SslContextFactory.Client();

        // The truststore is set only for a non-empty path, and its password only when such a path
        // is set and the password is itself non-empty. Otherwise the factory keeps its defaults.
        if (config.getTruststorePath() != null && !config.getTruststorePath().isEmpty()) {
            sslContextFactory.setTrustStorePath(config.getTruststorePath());
            if (config.getTruststorePass() != null && !config.getTruststorePass().isEmpty()) {
                sslContextFactory.setTrustStorePassword(config.getTruststorePass());
            }
        }
        sslContextFactory.setEndpointIdentificationAlgorithm(config.getEndpointIdentificationAlgorithm());

        final HttpClient httpClient = new HttpClient(sslContextFactory);
        httpClient.setName("gw-client");
        // Threads come from the supplied factory but are renamed, for example "gw-client-pool-42"
        // for thread id 42.
        final QueuedThreadPool pool = new QueuedThreadPool() {
            @Override
            public Thread newThread(final Runnable runnable) {
                final Thread thread = threadFactory.newThread(runnable);
                thread.setName(httpClient.getName() + "-pool-" + thread.getId());
                return thread;
            }
        };
        Optional.ofNullable(config.getMaxThreadPoolSize()).ifPresent(pool::setMaxThreads);
        httpClient.setExecutor(pool);

        // The HttpClient's timer, named "gw-client-timer"; false makes its thread non-daemon.
        final Scheduler scheduler = new ScheduledExecutorScheduler(httpClient.getName() + "-timer", false);
        httpClient.setScheduler(scheduler);
        httpClient.setByteBufferPool(new MappedByteBufferPool());
        this.wsClient = new WebSocketClient(httpClient);
        // Registered as a bean so the HttpClient follows the WebSocket client's start and stop.
        this.wsClient.addBean(httpClient);
        this.wsClient.addLifeCycleListener(this.wsLifecycleListener);

        // Each policy value is applied only when configured, so a null keeps Jetty's default.
        final Long asyncWriteTimeout = config.getAsyncWriteTimeout();
        if (asyncWriteTimeout != null) {
            this.wsClient.getPolicy().setAsyncWriteTimeout(asyncWriteTimeout);
        }
        final Long idleTimeout = config.getIdleTimeout();
        if (idleTimeout != null) {
            this.wsClient.getPolicy().setIdleTimeout(idleTimeout);
        }
        final Integer inputBufferSize = config.getInputBufferSize();
        if (inputBufferSize != null) {
            this.wsClient.getPolicy().setInputBufferSize(inputBufferSize);
        }
        final Integer maxTextMessageSize = config.getMaxTextMessageSize();
        if (maxTextMessageSize != null) {
            this.wsClient.getPolicy().setMaxTextMessageSize(maxTextMessageSize);
        }
        final String[] reconnectionBagPeriodConfiguration = config.getReconnectionBagPeriodConfiguration();
        if (logger.isDebugEnabled()) {
            logger.debug("Reconnection bag is {} for {}", reconnectionBagPeriodConfiguration, this);
        }
        this.reconnectionBag = new ReconnectionPeriodsBag();
        // getNext() on this bag hands out the periods used by scheduleReconnection and returns
        // null once no attempts are left; reset() starts it over.
        this.reconnectionBag.initialize(reconnectionBagPeriodConfiguration);
        this.heartbeatInterval = config.getHeartbeatInterval();
        this.upgradeTimeout = config.getUpgradeTimeout();
    }

    /**
     * A new listener is built for every connection attempt, each with its own enabled flag. Once
     * an attempt reports a disconnect-type error, its flag goes false and any later callbacks from
     * that socket are ignored, so they cannot touch the next attempt's session.
     */
    private WebSocketListener createWsListener() {
        return new WebSocketListener() {
            private volatile boolean enabled = true;

            @Override
            public void onWebSocketError(final Throwable cause) {
                if (!this.enabled) {
                    // happens on disconnection
                    return;
                }
                // These four exception types are treated as a lost or failed connection and lead
                // to a reconnect. Any other error goes to the error handler and leaves this
                // listener enabled.
                if (cause instanceof ConnectException || cause instanceof UpgradeException || cause instanceof SocketTimeoutException || cause instanceof EOFException) {
                    // do reconnect by calling onDisconnected
                    this.enabled = false;
                    onWsDisconnected(false, cause.getMessage());

                } else {
                    onWsClientError(null, cause);
                }
            }

            @Override
            public void onWebSocketConnect(final Session session) {
                if (this.enabled) {
                    onWsConnected(session);
                }
            }

            @Override
            public void onWebSocketClose(final int statusCode, final String reason) {
                if (this.enabled) {
                    onWsDisconnected(true, reason);
                }
            }

            @Override
            public void onWebSocketText(final String message) {
                if (this.enabled) {
                    onWsMessageReceived(message);
                }
            }

            @Override
            public void onWebSocketBinary(final byte[] payload, final int offset, final int len) {
                // Binary frames are dropped whether or not the listener is enabled.
                logger.info("WS ignoring binary message.");
            }
        };
    }

    @Override
    public String toString() {
        // MessageFormat formats the index with the locale's number format, so in an English locale
        // index 1234 prints as "GatewayWebSocketConnection-1,234(" followed by the URI and ")".
        return MessageFormat.format("GatewayWebSocketConnection-{0}({1})", this.connectionIndex, this.gatewayUri);
    }

    @Override
    public boolean isConnected() {
        // Reads the volatile field once, so the null check and isOpen() look at the same session.
        final Session session = this.wsSession;
        return session != null && session.isOpen();
    }

    @Override
    public String generateNextId() {
        // Random type-4 UUID, so ids do not depend on this connection's state.
        return UUID.randomUUID().toString();
    }

    @Override
    public void addListener(final GatewayConnectionListener listener) {
        this.transportState.addListener(listener);
    }

    @Override
    public void removeListener(final GatewayConnectionListener listener) {
        this.transportState.removeListener(listener);
    }

    public void addProxy(final ProxyConfiguration.Proxy proxy) {
        this.wsClient.getHttpClient().getProxyConfiguration().getProxies().add(proxy);
    }

    @Override
    public void open() {
        // Pings go through sendMessageImpl with a null future, so their failures are not tied to
        // any caller's future.
        this.heartbeatSender = new HeartbeatSender(this.wsClient.getScheduler(), () -> sendMessageImpl(new Ping(), null), this.heartbeatInterval);
        if (this.ownExecutor) {
            // A single thread dispatches completions in the order they are submitted; it is named
            // "gw-client-dispatcher".
            this.executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
                final Thread thread = this.threadFactory.newThread(runnable);
                thread.setName(this.wsClient.getHttpClient().getName() + "-dispatcher");
                return thread;
            });
        }
        try {
            // Starting the client fires lifeCycleStarted, which calls reconnect() for the first
            // connection attempt.
            this.wsClient.start();
        } catch (final Exception e) {
            throw new GatewayConnectionException("Error starting WS client", e);
        }
    }

    private void onWsClientStarted() {
        reconnect();
    }

    @Override
    public void close() {
        // Pending requests are cancelled first. The whenComplete stages set up in sendRequest then
        // cancel the matching send futures and timeout tasks.
        synchronized (this.serviceRequests) {
            this.serviceRequests.forEach((r, f) -> {
                logger.debug("Canceling future for request {}", r);
                f.cancel(true);
            });
            this.serviceRequests.clear();
        }
        try {
            // Stopping fires lifeCycleStopping, which runs onWsClientStopping before the client
            // has fully stopped.
            this.wsClient.stop();
        } catch (final Exception e) {
            throw new GatewayConnectionException("Error stopping GW client", e);
        }
        // Only an executor created in open() is shut down; a caller-supplied executor is left
        // running.
        if (this.ownExecutor && this.executor != null) {
            ((ExecutorService) this.executor).shutdownNow();
        }
    }

    private void onWsClientStopping() {
        // The reconnection bag is reset so that a later open() starts again from the first period.
        this.setStatus(TransportState.Closing, "closing");
        if (this.reconnectionTask != null) {
            this.reconnectionTask.cancel();
            this.reconnectionTask = null;
        }
        this.reconnectionBag.reset();
        this.heartbeatSender.stop();
        if (this.wsSession != null) {
            this.wsSession.close();
            this.wsSession = null;
        }
    }

    /**
     * Returns null when the id is not pending, because it was already answered, timed out, cleared
     * by close(), or is null. The response, timeout and send-failure paths all remove through
     * here, and only the first to remove the entry gets the future, so a request completes at most
     * once.
     */
    private <T extends GatewayRequestResponse> CompletableFuture<T> removeServiceRequest(final String requestId) {
        @SuppressWarnings("unchecked") final CompletableFuture<T> future;
        synchronized (this.serviceRequests) {
            future = (CompletableFuture<T>) this.serviceRequests.remove(requestId);
        }
        return future;
    }

    @Override
    public <T extends GatewayRequestResponse> CompletableFuture<T> sendRequest(final GatewayRequestResponse request, final Duration timeout) {
        // A request without an id is fire-and-forget: its future only reports whether the write
        // succeeded.
        final boolean waitResponse = request.getRequestId() != null;
        final CompletableFuture<T> reqFuture = new CompletableFuture<>();
        if (waitResponse) {
            synchronized (this.serviceRequests) {
                this.serviceRequests.put(request.getRequestId(), reqFuture);
            }
        }
        // If the socket is not connected, sendMessage throws GatewayConnectionException and it
        // leaves sendRequest to the caller, once the request's entry is removed again.
        final CompletableFuture<?> sendFuture;
        try {
            sendFuture = sendMessage(request);
        } catch (final GatewayConnectionException e) {
            // Drops the entry just added so it does not linger in the map; for a null id this
            // removes nothing.
            removeServiceRequest(request.getRequestId());
            throw e;
        }
        // Cancelling the returned future also cancels the underlying write.
        reqFuture.whenComplete((r, x) -> {
            if (x instanceof CancellationException) {
                logger.debug("cancel send for {}", request.getRequestId());
                sendFuture.cancel(true);
            }
        });
        if (!waitResponse) {
            sendFuture.whenComplete((r, x) -> {
                if (x != null) {
                    reqFuture.completeExceptionally(x);
                }
                // After an exceptional completion this complete(null) has no effect, because a
                // CompletableFuture completes only once.
                reqFuture.complete(null);
            });
        } else {
            // Only a positive timeout arms a timer. A null, zero or negative timeout waits until a
            // response arrives or close() runs.
            if (timeout != null && !timeout.isNegative() && !timeout.isZero()) {
                final Runnable timeoutTask = () -> {
                    // For a 5-second timeout the task runs after 5000 ms. If the response has
                    // already removed the entry, future is null and nothing happens.
                    final CompletableFuture<T> future = removeServiceRequest(request.getRequestId());
                    if (future != null) {
                        executor.execute(() -> future.completeExceptionally(new TimeoutException(MessageFormat.format("Request {0} timeout after {1}", request.getRequestId(), timeout))));
                    }
                };
                final Scheduler.Task task = this.wsClient.getScheduler().schedule(timeoutTask, timeout.toMillis(), TimeUnit.MILLISECONDS);
                // The timer is cancelled only when the request is cancelled. After a normal
                // response it still fires, finds no entry, and does nothing.
                reqFuture.whenComplete((r, x) -> {
                    if (x instanceof CancellationException) {
                        task.cancel();
                    }
                });
            }
        }

        return reqFuture;
    }

    @Override
    public CompletableFuture<Void> sendMessage(final GatewayMessage message) {
        final CompletableFuture<Void> future = new CompletableFuture<>();
        sendMessageImpl(message, future);
        return future;
    }

    private void sendMessageImpl(final GatewayMessage message, final CompletableFuture<Void> future) {
        // Throws even when a future is supplied, so callers of sendMessage get an exception rather
        // than a failed future.
        if (!this.isConnected()) {
            throw new GatewayConnectionException("Socket is not connected");
        }
        // Every outgoing message, pings included, is reported to the heartbeat sender through
        // resetTime().
        this.heartbeatSender.resetTime();

        try {
            final String wsMessage = this.serializer.serializeObject(message);
            // Hello requests are logged as request id and identity only, not as their serialized
            // text.
            if (message.getMessageType() == GatewayMessageType.HELLO) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Sending ({}) HelloRequest RequestId: {}, Identity: {}",
                            this, ((HelloRequest) message).getRequestId(), ((HelloRequest) message).getIdentity());
                }
            } else {
                logger.debug("Sending ({}) {}", this, wsMessage);
            }

            this.wsSession.getRemote().sendString(wsMessage, wsWriteCallback(future));
        } catch (final RuntimeException e) {
            if (logger.isDebugEnabled()) {
                logger.debug(MessageFormat.format("Exception while sending message ({0})", this), e);
            }
            // Without a future (the heartbeat case) the exception is thrown to the caller. With a
            // future, it is routed to the error handler together with that future.
            if (future == null) {
                throw e;
            }
            logger.error(MessageFormat.format("Failed while serializing {0}", message), e);

            onWsClientError(future, e);
        }
    }

    @Override
    public String getConnectionUri() {
        return this.gatewayUri.toString();
    }

    /**
     * A response whose request id matches a pending request completes that request and is not
     * passed on. Messages with no id, or with an id no longer pending (for example after a
     * timeout), go to StateManager.onMessage. Parse and handling errors are only logged.
     */
    private void onWsMessageReceived(final String messageString) {
        GatewayMessage message;
        try {
            message = this.serializer.deserializeGwMessage(messageString);
            if (message.getMessageType() == GatewayMessageType.WELCOME) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Incoming message ({}): WelcomeResponse RequestId: {}, PeerId: {}",
                            this, ((WelcomeResponse) message).getRequestId(), ((WelcomeResponse) message).getPeerId());
                }
            } else {
                logger.debug("Incoming message ({}): {}", this, messageString);
            }
            String requestId = null;
            if (message instanceof GatewayRequestResponse) {
                requestId = ((GatewayRequestResponse) message).getRequestId();
            }
            if (requestId != null) {
                final CompletableFuture<GatewayRequestResponse> request = removeServiceRequest(requestId);
                logger.debug("Incoming response (reqId={}) is mapped to {}", requestId, request);
                if (request != null) {
                    // Completed on the dispatcher executor; the return keeps the state manager
                    // from also receiving the response.
                    executor.execute(() -> request.complete((GatewayRequestResponse) message));
                    return;
                }
            }
            this.transportState.onMessage(message);
        } catch (final Exception ex) {
            logger.error(MessageFormat.format("Failed while deserializing WS message {0}", messageString), ex);
        }
    }

    private void onWsClientError(final CompletableFuture<Void> future, final Throwable e) {
        this.transportState.onError(future, e);
    }

    /**
     * The session is cleared before the status change, so isConnected() is already false when the
     * new status is set. A close event gives Closed and an error or failed connect gives
     * Disconnected, and both schedule a reconnect.
     */
    private void onWsDisconnected(final boolean closed, final String reason) {
        final Session session = this.wsSession;
        this.wsSession = null;

        // try to disconnect just in case
        if (session != null && session.isOpen()) {
            try {
                session.disconnect();
            } catch (final IOException e) {
                logger.debug("Error disconnecting session", e);
            }
        }

        if (closed) {
            this.setStatus(TransportState.Closed, reason);
        } else {
            this.setStatus(TransportState.Disconnected, reason);
        }
        scheduleReconnection("Socket disconnected (" + reason + ")");
    }

    private void onWsConnected(final Session session) {
        // The session is stored before Connected is set, so sends made in reaction to Connected
        // find an open session.
        this.wsSession = session;
        setStatus(TransportState.Connected, "Socket connection established.");
    }

    private void scheduleReconnection(final String disconnectionReason) {
        // do not attempt reconnection if the client is not started
        if (!this.wsClient.isStarted()) {
            return;
        }

        final ReconnectionPeriod nextReconnect = this.reconnectionBag.getNext();
        // With the bag used up, no reconnect is scheduled, and the connection stays in the Closed
        // or Disconnected state just set.
        if (nextReconnect == null) {
            logger.error("No reconnection attempts left. {} won't reconnect. Last reason for disconnection was: {}",
                    this, disconnectionReason);
            return;
        }

        final long reconnectTime = nextReconnect.getPeriod();
        final String message = MessageFormat.format("Scheduling reconnection of {0}. Reconnection attempt will be made in {1} ms",
                this, reconnectTime);

        final String statusMessage;
        // Only the first schedule after a connection, or at startup, logs at info with the full
        // message; later retries log at debug and use a shorter status text.
        if (this.wasConnectedOrFirstAttempt) {
            this.wasConnectedOrFirstAttempt = false;
            logger.info(message);
            statusMessage = message;
        } else {
            statusMessage = MessageFormat.format("Scheduling reconnection of {0} in {1} ms", this, reconnectTime);
            logger.debug(message);
        }

        this.setStatus(TransportState.Pending, statusMessage);
        // The reconnect runs on the client's scheduler after the period, in milliseconds. The task
        // is kept so that onWsClientStopping can cancel it.
        this.reconnectionTask = this.wsClient.getScheduler().schedule(this::reconnect, reconnectTime, TimeUnit.MILLISECONDS);
    }

    private boolean setStatus(final TransportState state, final String statusMessage) {
        // The lambda carries the side effects of each state and is handed to
        // StateManager.setStatus together with the new state and message.
        return this.transportState.setStatus(state, statusMessage, () -> {
            switch (state) {
                case Connected:
                    logger.info("{} state changed to {} ({})", this, state, statusMessage);
                    // A successful connection resets the flag and the bag, so the next disconnect
                    // logs at info and starts again from the first reconnection period.
                    this.wasConnectedOrFirstAttempt = true;
                    this.reconnectionBag.reset();
                    this.heartbeatSender.start();
                    break;
                case Closed:
                case Pending:
                case Disconnected:
                    // Heartbeats are stopped only on the first Closed, Pending or Disconnected after
                    // a connection. Later retries leave the flag false and just log at debug.
                    if (this.wasConnectedOrFirstAttempt) {
                        this.heartbeatSender.stop();
                        logger.info("{} state changed to {} ({})", this, state, statusMessage);
                    } else {
                        logger.debug("{} state changed to {} ({})", this, state, statusMessage);
                    }
                    break;
                default:
                    logger.info("{} state changed to {} ({})", this, state, statusMessage);
            }
        });
    }

    private void reconnect() {
        // Guards against a scheduled reconnect that runs after the client has begun stopping.
        if (!this.wsClient.isStarted()) {
            logger.info("Stopped reconnection of {}", this);
            return;
        }

        final String message = MessageFormat.format("Reconnecting {0}", this);
        if (this.wasConnectedOrFirstAttempt) {
            logger.info(message);
        } else {
            logger.debug(message);
        }
        // The connection shows as Pending while the upgrade is in flight; Connected or an error
        // follows through the new listener.
        this.setStatus(TransportState.Pending, message);

        final ClientUpgradeRequest request = new ClientUpgradeRequest();
        if (this.upgradeTimeout != null) {
            request.setTimeout(this.upgradeTimeout, TimeUnit.MILLISECONDS);
        }
        try {
            // connect() runs asynchronously, so most failures arrive later through the listener's
            // onWebSocketError. Only exceptions thrown right here are handled by the catch, as a
            // disconnect that schedules the next attempt.
            this.wsClient.connect(this.createWsListener(), this.gatewayUri, request);
        } catch (final Exception e) {
            this.onWsDisconnected(false, e.getMessage());
        }
    }
}
