/*
 * Tracks whether the gateway connection is up and passes connection changes on to registered
 * listeners. onStateChanged, subscribe, start and close each hand their work to the scheduler. The
 * listener list is a plain ArrayList that is read or changed only inside those scheduled tasks.
 * lastEvent holds the latest event and is read directly by isConnected. The manager receives state
 * changes only after start has registered it with the gateway connection. Listeners hear the first
 * event and then only the events that flip the connected flag.
 */
package com.ixrevel.glue.internal.connection;

import com.ixrevel.gateway.connection.GatewayConnection;
import com.ixrevel.gateway.connection.GatewayConnectionListener;
import com.ixrevel.gateway.connection.TransportState;
import com.ixrevel.glue.core.AsynchronousCloseable;
import com.ixrevel.glue.core.connection.Connection;
import com.ixrevel.glue.core.connection.ConnectionEvent;
import com.ixrevel.glue.core.connection.ConnectionListener;
import com.ixrevel.glue.internal.core.Check;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.scheduler.Scheduler;

public class ConnectionManager implements Connection, GatewayConnectionListener, AutoCloseable {
    public boolean isConnected() {
        // Reads the atomic reference without going through the scheduler. It reflects the last
        // state-change task that has run, or the event stored by close, and it is false before any
        // event.
        ConnectionEvent connectionEvent = lastEvent.get();
        return connectionEvent != null && connectionEvent.isConnected();
    }

    /**
     * Hands the latest event, if there is one, to the new listener before adding it. It then
     * completes the returned future with a handle whose closeAsync removes the listener in a later
     * scheduled task.
     */
    public CompletableFuture<AsynchronousCloseable> subscribe(ConnectionListener connectionListener) {
        CompletableFuture<AsynchronousCloseable> result = new CompletableFuture<>();
        scheduler.schedule( () -> {
            ConnectionEvent connectionEvent = lastEvent.get();
            log.debug("Subscribing connection listener: {}, initial event: {}", connectionListener, connectionEvent);

            // As in onStateChanged, an exception from the listener is logged and it is still added.
            try {
                // Nothing is replayed while no state change has been seen yet.
                if(connectionEvent != null)
                    connectionListener.onConnectionEvent(connectionEvent);
            }catch (Exception e){
                log.warn("Error notifying listener: {} with {}", connectionListener, connectionEvent, e);
            }

            listeners.add(connectionListener);

            // Removal is scheduled as its own task, and the handle's onClose future completes only
            // after the listener has left the list.
            Consumer<CompletableFuture<Void>> cancel = future ->scheduler.schedule( () -> {
                log.debug("Unsubscribing connection listener: {}", connectionListener);
                listeners.remove(connectionListener);
                future.complete(null);
            });

            ConnectionStateSubscription subscription = new ConnectionStateSubscription(cancel);

            result.complete(subscription);
        });

        return result;
    }

    public ConnectionManager(GatewayConnection connection, Scheduler scheduler) {
        this.scheduler = Check.notNull(scheduler, "scheduler");
        this.gatewayConnection = Check.notNull(connection, "connection");
    }

    /**
     * Logging runs on the caller's thread, and everything else runs in the scheduled task.
     */
    public void onStateChanged(GatewayConnection connection, TransportState state, String message){
        log.debug("Processing state change from {}, state: {}, message: {}", connection, state, message);

        scheduler.schedule( () -> {
            ConnectionEvent event = GatewayConnectionEvent.create(connection, state, message);
            // lastEvent takes every event, even one that listeners are not told about, so the
            // stored name and reason stay current.
            ConnectionEvent previousEvent = lastEvent.getAndSet(event);
            // Example: Connected followed by Connected notifies only once. Connected followed by
            // any other state turns isConnected false and notifies. The very first event always
            // notifies.
            if(previousEvent == null || previousEvent.isConnected() != event.isConnected()){
                log.debug("State change detected: {}, was {}. Notifying listeners...", event, previousEvent);
                for (ConnectionListener listener : listeners) {
                    log.trace("Notifying listener: {} with {}", listener, event);

                    // A listener that throws is logged and skipped, so the remaining listeners are
                    // still notified.
                    try {
                        listener.onConnectionEvent(event);
                    }catch (Exception e){
                        log.warn("Error notifying listener: {} with {}", listener, event, e);
                    }
                }
            }
        });
    }

    /**
     * start returns before registration with the gateway happens, because registration runs in a
     * scheduled task.
     */
    public void start(){
        scheduler.schedule(() -> {
            log.debug("Starting connection manager");
            gatewayConnection.addListener(this);
        });
    }

    /**
     * Returns before the listener is removed and the list cleared, because both happen in a
     * scheduled task. isConnected() is false from here on, as that task may never run.
     */
    @Override
    public void close() {
        // The closed event takes the connection URI as its name and "closed" as its reason. It is
        // stored without being sent to listeners.
        lastEvent.set(GatewayConnectionEvent.create(gatewayConnection, TransportState.Closed, "closed"));
        scheduler.schedule(() -> {
            log.debug("Closing connection manager");
            gatewayConnection.removeListener(this);
            listeners.clear();
        });
    }

    /**
     * Handle returned by subscribe. closeAsync passes its own onClose future to the cancel action,
     * which completes that future once the listener is removed. Calling closeAsync again schedules
     * another removal and returns the same future.
     */
    static class ConnectionStateSubscription implements AsynchronousCloseable {

        ConnectionStateSubscription(Consumer<CompletableFuture<Void>> cancel) {
            this.cancel = cancel;
        }

        @Override
        public CompletionStage<Void> onClose() {
            return onClose;
        }

        private final Consumer<CompletableFuture<Void>> cancel;
        @Override
        public CompletionStage<Void> closeAsync() {
            cancel.accept(onClose);
            return onClose;
        }

        private final CompletableFuture<Void> onClose = new CompletableFuture<>();
    }


    private static final Logger log = LoggerFactory.getLogger(ConnectionManager.class);

    /**
     * Null until the first state change or close. isConnected and subscribe both treat null as
     * meaning no event yet.
     */
    private final AtomicReference<ConnectionEvent> lastEvent = new AtomicReference<>();
    private final Scheduler scheduler;
    private final List<ConnectionListener> listeners = new ArrayList<>();
    private final GatewayConnection gatewayConnection;


}
