/*
 * Keeps a peer bound to one gateway connection: each time the transport reports Connected it runs
 * a handshake, and the peer id from the welcome response completes a one-shot promise. Incoming
 * messages are accepted only when they belong to this peer's domain and carry that peer id. A
 * close, or stop(), runs cleanup, which resolves the current promise empty and installs a fresh
 * one for the next connection. After a successful handshake in a domain other than GLOBAL, a join
 * request is sent and the outcome goes to overridable hooks. Subclasses send through sendRequest
 * and send, and receive accepted messages in handleMessage.
 */
package com.ixrevel.glue.internal.gateway;

import com.ixrevel.gateway.authentication.GatewayAuthenticationProvider;
import com.ixrevel.gateway.connection.GatewayConnection;
import com.ixrevel.gateway.connection.GatewayConnectionListener;
import com.ixrevel.gateway.connection.TransportState;
import com.ixrevel.gateway.messages.Domain;
import com.ixrevel.gateway.messages.ErrorResponse;
import com.ixrevel.gateway.messages.GatewayMessage;
import com.ixrevel.gateway.messages.GatewayPeerMessage;
import com.ixrevel.gateway.messages.GatewayRequestResponse;
import com.ixrevel.gateway.messages.SuccessResponse;
import com.ixrevel.gateway.messages.global.JoinRequest;
import com.ixrevel.gateway.messages.global.WelcomeResponse;
import com.ixrevel.glue.core.GlueException;
import com.ixrevel.glue.internal.core.Check;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.Disposable;
import reactor.core.publisher.Mono;
import reactor.core.publisher.MonoSink;

public abstract class AbstractPeer {

    /**
     * Built from the runtime class, so a subclass logs under its own name.
     */
    protected final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * A promise that is completed once from outside: a cached Mono plus its captured sink, with
     * the value or error kept in fields so matches can read them synchronously.
     */
    protected static final class MonoAndSink<T> {
        
        public final Mono<T> mono;
        
        private Disposable disposable;
        
        private final AtomicReference<MonoSink<T>> sink = new AtomicReference<>();
        
        private volatile T value;
        
        private volatile Throwable error;
        
        public MonoAndSink() {
            // The create callback runs on the first subscription only, because cache() subscribes
            // upstream once and replays the result to every later subscriber; the onDispose hook
            // disposes the eager subscription made below.
            this.mono = Mono.<T>create(s -> {
                boolean wasNull = this.sink.compareAndSet(null, 
                    s.onDispose(() -> this.disposable.dispose()));
                // Holds because cache() runs this callback a single time, so the sink slot is
                // still empty.
                assert wasNull;
            })
            .cache();
            // Subscribing here runs the create callback at once, so the sink is set before resolve
            // or reject can be called.
            this.disposable = mono.subscribe(); /* subscribe eagerly so the sink is captured */
        }
        
        /**
         * A null value completes the Mono empty, and peerId() turns that into a "no peer" error;
         * the field is written before the signal, so matches can see the value once subscribers
         * have it.
         */
        public void resolve(T value) {
            MonoSink<T> s = this.sink.get();
            if (s != null) {
                if (value != null) {
                    this.value = value;
                    s.success(value);
                } 
                else {
                    s.success();
                }
            }
        }

        public void reject(Throwable error) {
            MonoSink<T> s = this.sink.get();
            if (s != null) {
                this.error = error;
                s.error(error);
            }
        }
        
        /**
         * Peeks without blocking: a resolved value is tested, a rejection is rethrown wrapped, and
         * a pending or empty promise tests null; with peerId::equals, null gives false, so nothing
         * matches before the handshake or after cleanup.
         */
        public boolean matches(Predicate<T> predicate) {
            if (this.value != null) {
                return predicate.test(this.value);
            }
            else if (this.error != null) {
                throw new RuntimeException("Peek errored", this.error);
            }
            else {
                return predicate.test(null);
            }
        }
        
    }
    
    private final GatewayConnection connection;
    private final GatewayHandshaker handshaker;
    private final Domain domain;
    private final GatewayAuthenticationProvider authenticationProvider;
    
    /**
     * Used both as the handshake timeout and for every sendRequest call.
     */
    private Duration requestTimeout = Duration.ofSeconds(30);

    /**
     * Replaced on each cleanup, so each connection cycle has its own promise and a stale handshake
     * result cannot reach a newer one.
     */
    private final AtomicReference<MonoAndSink<String>> peerIdFuture;

    private final GatewayConnectionListener connectionListener = new GatewayConnectionListener() {
        
        @Override
        public void onStateChanged(GatewayConnection connection, TransportState state, String message) {
            if (log.isDebugEnabled()) {
                log.debug("Connection[{}] {} ({}).", 
                    connection.getConnectionUri(), state, message);
            }

            switch (state) {
                case Pending:
                case Disconnected:
                    break;
                
                case Connected:
                    MonoAndSink<String> promise = peerIdFuture.get();
                    // The handshaker caches one future per connection and provider name, so
                    // another Connected event on the same connection reuses the earlier handshake.
                    handshaker.handshake(connection, authenticationProvider, requestTimeout)
                        .whenComplete((response, ex) -> handleHandshakeComplete(promise, response, ex));
                    break;
                
                case Closed:
                case Closing:
                    try {
                        // false marks a cleanup caused by the transport, as opposed to stop(),
                        // which passes true.
                        cleanup(false);
                    } 
                    catch (Exception e) {
                        throw new IllegalStateException("failed to cleanup on disconnect ", e);
                    }
                    break;
                    
                default:
                    // Any state not listed above makes the listener throw.
                    throw new IllegalStateException("unexpected transport state " + state);
            }

        }
        
        @Override
        public boolean acceptMessage(GatewayConnection connection, GatewayMessage message) {

            // The domain is checked first, so messages for other domains are rejected without
            // looking at the peer id.
            if (!domain.getDomainName().equals(message.getDomain())) {
                return false;
            }
            
            if (message instanceof GatewayPeerMessage) {
                String peerId = ((GatewayPeerMessage) message).getPeerId();
                // Before the handshake completes, matches tests null and the message is rejected;
                // if the handshake failed, matches throws its wrapped error out of acceptMessage.
                boolean messageForCurrentPeer = peerIdFuture.get().matches(peerId::equals);
                if (!messageForCurrentPeer) {
                    log.trace("ignoring {} message for peer {}", 
                        message.getMessageType(), peerId);
                }
                return messageForCurrentPeer;
            }
            else {
                // Messages in this domain that are not addressed to a peer are not accepted.
                return false;
            }
        }
        
        @Override
        public void onMessage(GatewayConnection connection, GatewayMessage message) {
            handleMessage(message);
        }
        
        @Override
        public void onException(GatewayConnection connection, Throwable e) {
            log.error("Connection error", e);
        }
        
    };

    protected AbstractPeer(
        GatewayConnection connection,
        GatewayHandshaker handshaker, 
        GatewayAuthenticationProvider authenticationProvider, 
        Domain domain
    ) {
        this.connection = Check.notNull(connection, "connection");
        this.handshaker = Check.notNull(handshaker, "handshaker");
        this.domain = Check.notNull(domain, "domain");
        this.authenticationProvider = Check.notNull(authenticationProvider, "authenticationProvider");
        this.peerIdFuture = new AtomicReference<>(new MonoAndSink<>());
    }

    /**
     * Default for accepted messages; subclasses override it and can fall back to unhandledMessage
     * for types they do not know.
     */
    protected void handleMessage(GatewayMessage message) {
        unhandledMessage(message);
    }

    protected void unhandledMessage(GatewayMessage message) {
        log.warn("unhandled message: {}", message);
    }

    /**
     * Deferred: the request id is generated and the request built only when the Mono is
     * subscribed, so each subscription sends a new request with a fresh id.
     */
    protected <T extends GatewayRequestResponse, R extends GatewayRequestResponse> Mono<R> sendRequest(Function<String, T> requestFunction) {
        return Mono.fromCompletionStage(() -> {
            String requestId = connection.generateNextId();
            T request = requestFunction.apply(requestId);
            log.trace("Sending request: [{}] {}", requestId, request);
            return connection.sendRequest(request, requestTimeout);
        });
    }

    /**
     * Sends the message once the given Mono emits it; if that Mono is empty, nothing is sent and
     * the result completes empty.
     */
    protected <T extends GatewayMessage> Mono<Void> send(Mono<T> message) {
        
        return message.<Void> flatMap(m -> Mono.fromCompletionStage(() -> {
                log.trace("Sending message: {}", m);
                return connection.sendMessage(m);
            })
        );

    }

    /**
     * Only registers the listener; the handshake begins on a later Connected state change.
     */
    public void start() {
        this.connection.addListener(this.connectionListener);
        log.debug("Peer for {} started.", domain);
    }
    
    public void stop() {
        this.connection.removeListener(this.connectionListener);
        // Runs after the listener is removed, so the swapped-in promise is not completed by this
        // connection's events.
        cleanup(true);
        log.debug("Peer for {} stopped.", domain);
    }

    protected void cleanup(boolean stopped) {
        // The swap comes before the resolve, so callers already waiting on the old promise get "no
        // peer" and later peerId() calls wait on the fresh one.
        MonoAndSink<String> mas = this.peerIdFuture.getAndSet(new MonoAndSink<>());
        mas.resolve(null);
    }

    private void handleHandshakeComplete(MonoAndSink<String> promise, WelcomeResponse response, Throwable error) {
        // Completes the promise that was current when the handshake started; after a cleanup that
        // one is already resolved empty, so a stale outcome leaves the next connection's alone.
        if (error != null) {
            log.warn("Handshake failed.", error);
            promise.reject(error);
        } 
        else {
            String peerId = response.getPeerId();
            log.debug("Handshake succeeded. Will use peer: '{}'.", peerId);
            promise.resolve(peerId);
            // Runs in the background; a failed join is logged and swallowed inside
            // onHandshakeSuccess.
            onHandshakeSuccess(response).subscribe();
        }
    }

    protected Mono<Void> onHandshakeSuccess(WelcomeResponse welcome) {
        if (this.domain != Domain.GLOBAL) {
            String peerId = welcome.getPeerId();
            return this.sendRequest(requestId -> JoinRequest.builder(requestId, peerId).join(this.domain))
                .onErrorResume(error -> {
                    log.warn("join {} domain failed", domain, error);
                    return Mono.empty();
                })
                .flatMap(response -> {
                    if (response instanceof SuccessResponse) {
                        return onJoinSuccess(welcome);
                    } 
                    else if (response instanceof ErrorResponse) {
                        return onJoinError(welcome, (ErrorResponse) response);
                    } 
                    else {
                        // Responses that are neither success nor error are ignored.
                        return Mono.empty();
                    }
                });
        } 
        else {
            return Mono.empty();
        }
    }

    /**
     * Hook for subclasses; the default does nothing.
     */
    protected Mono<Void> onJoinSuccess(WelcomeResponse welcome) {
        return Mono.empty();
    }

    protected Mono<Void> onJoinError(WelcomeResponse welcome, ErrorResponse error) {
        return Mono.empty();
    }

    /**
     * Reads the promise that is current at call time; if cleanup resolves it empty, subscribers
     * get GlueException "no peer", and a failed handshake passes its own error through.
     */
    public final Mono<String> peerId() {
        return this.peerIdFuture.get().mono.switchIfEmpty(
            Mono.error(() -> new GlueException("no peer"))
        );
    }
}
