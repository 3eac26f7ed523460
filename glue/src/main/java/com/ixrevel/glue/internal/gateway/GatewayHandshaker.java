/*
 * Runs the gateway hello and authentication, and shares each result: one welcome future is cached
 * per connection and per authentication provider name, and every caller with that pair gets the
 * same future. The identity sent in the hello is fixed at construction from the given map. The
 * first handshake on a connection registers a listener there; when that connection enters any
 * state other than Unknown, Pending, Closing or Connected, all of its cached futures fail with
 * GatewayConnectionException and its entry is removed, so the next handshake authenticates again.
 */
package com.ixrevel.glue.internal.gateway;

import com.ixrevel.gateway.authentication.AuthenticationDetails;
import com.ixrevel.gateway.authentication.GatewayAuthenticationProvider;
import com.ixrevel.gateway.connection.GatewayConnection;
import com.ixrevel.gateway.connection.GatewayConnectionException;
import com.ixrevel.gateway.connection.GatewayConnectionListener;
import com.ixrevel.gateway.connection.TransportState;
import com.ixrevel.gateway.messages.GatewayMessage;
import com.ixrevel.gateway.messages.global.WelcomeResponse;
import com.ixrevel.gateway.peer.AuthenticationHelper;
import com.ixrevel.glue.internal.core.Check;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GatewayHandshaker {
    
    private static final Logger logger = LoggerFactory.getLogger(GatewayHandshaker.class);
    
    /**
     * Connections are keyed by object identity, not by equals; the outer map is synchronized
     * because handshakes and state changes may arrive on different threads.
     */
    private final Map<GatewayConnection, Map<String, CompletableFuture<WelcomeResponse>>> welcomes =
            Collections.synchronizedMap(new IdentityHashMap<>());

    private final AuthenticationDetails authDetails;
    private final Map<String, Object> identity;
    
    public AuthenticationDetails authDetails() {
        return this.authDetails;
    }

    public Map<String, Object> identity() {
        // A read-only view, unlike getIdentity, which returns the map itself.
        return Collections.unmodifiableMap(this.identity);
    }

    private final GatewayConnectionListener connectionListener = new GatewayConnectionListener() {

        @Override
        public void onStateChanged(GatewayConnection connection, TransportState state,
                String message) {

            switch (state) {
                case Unknown:
                case Pending:
                case Closing:
                case Connected:
                    break;
                default:
                    // Completing an already finished future has no effect, so handshakes that
                    // succeeded keep their result; only pending ones fail.
                    Optional.ofNullable(welcomes.remove(connection))
                        .map(Map::values)
                        .ifPresent(futures -> {
                            futures.forEach(
                                future -> future.completeExceptionally(new GatewayConnectionException(message)));
                        });
                    break;
            }
        }

        @Override
        public void onException(GatewayConnection connection, Throwable e) {
            logger.warn("error on {}", connection, e);
        }

        @Override
        public boolean acceptMessage(GatewayConnection connection, GatewayMessage message) {
            return false;
        }
        
    };
    
    /**
     * The mutable map: changes made through it show up in later hellos.
     */
    public Map<String, Object> getIdentity() {
        return this.identity;
    }

    public GatewayHandshaker(AuthenticationDetails authenticationDetails, Map<String, Object> identity) {
        
        this.authDetails = Check.notNull(authenticationDetails, "authenticationDetails");
        
        // Example: a null identity gives {id: "?"}, and the user is added below; a given {pid: 42}
        // becomes {pid removed, id: "?", process: 42}, and a missing pid gives process 0L.
        if (identity == null) {
            this.identity = new LinkedHashMap<>();
            this.identity.put("id", "?");
        }
        else {
            this.identity = new LinkedHashMap<>(identity);
            this.identity.putIfAbsent("id", "?");
            this.identity.put("process", Optional.ofNullable(this.identity.remove("pid")).orElse(0L));            
        }
        
        // Only added when the caller did not supply a user.
        this.identity.putIfAbsent("user", AuthenticationHelper.getUsername(authenticationDetails));
    }

    public CompletableFuture<WelcomeResponse> handshake(
            GatewayConnection connection, 
            GatewayAuthenticationProvider authenticationProvider,
            Duration requestTimeout) {
        
        // A synchronized map's computeIfAbsent runs the function while holding the map's lock, so
        // the listener is added once per connection.
        return welcomes.computeIfAbsent(connection, c -> {
            
            connection.addListener(this.connectionListener);
                        
            // Synchronized like the outer map: handshakes and a close may come on other threads.
            return Collections.synchronizedMap(new HashMap<>());
        })
        .computeIfAbsent(authenticationProvider.name(), name -> {
            
            Map<String, Object> identity = this.identity();        
            logger.debug("Sending hello from {}...", identity);
            
            // Runs once per connection and provider name; a completed or failed future stays
            // cached until the connection's state clears the entry.
            return AuthenticationHelper.authenticate(
                    connection, authenticationProvider, this.authDetails(), identity, requestTimeout);
        });
    }
    
}
