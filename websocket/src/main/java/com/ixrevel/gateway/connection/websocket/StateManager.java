package com.ixrevel.gateway.connection.websocket;

import com.ixrevel.gateway.connection.GatewayConnection;
import com.ixrevel.gateway.connection.GatewayConnectionListener;
import com.ixrevel.gateway.connection.TransportState;
import com.ixrevel.gateway.messages.GatewayMessage;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the transport state and tells the listeners of state changes, messages and errors. Every
 * notification runs on the dispatcher and reads the listener list when it runs; a failing
 * listener is logged and does not stop the others. A listener added while Connected is handed
 * Connected at once, and no listener hears the same state twice in a row.
 */
final class StateManager {
    private static final Logger logger = LoggerFactory.getLogger(StateManager.class);
    private final GatewayConnection connection;
    private final Executor dispatcher;
    private final List<Entry> listeners = new CopyOnWriteArrayList<>();
    private TransportState state = TransportState.Unknown;
    private String stateMessage;

    StateManager(final GatewayConnection connection, final Executor dispatcher) {
        this.connection = connection;
        this.dispatcher = dispatcher;
    }

    synchronized void addListener(final GatewayConnectionListener listener) {
        final Entry entry = new Entry(listener);
        this.listeners.add(entry);
        if (this.state == TransportState.Connected) {
            final String message = this.stateMessage;
            dispatch(() -> entry.stateChanged(TransportState.Connected, message));
        }
    }

    void removeListener(final GatewayConnectionListener listener) {
        this.listeners.removeIf(entry -> entry.listener.equals(listener));
    }

    /**
     * Returns false, running nothing, when the state is already the given one. Otherwise onChange
     * runs at once on the calling thread and the listeners are told on the dispatcher.
     */
    synchronized boolean setStatus(final TransportState newState, final String message, final Runnable onChange) {
        if (newState == this.state) {
            return false;
        }
        this.state = newState;
        this.stateMessage = message;
        onChange.run();
        dispatch(() -> this.listeners.forEach(entry -> entry.stateChanged(newState, message)));
        return true;
    }

    void onMessage(final GatewayMessage message) {
        dispatch(() -> this.listeners.forEach(entry -> entry.call("message", l -> {
            if (l.acceptMessage(this.connection, message)) {
                l.onMessage(this.connection, message);
            }
        })));
    }

    void onError(final CompletableFuture<Void> future, final Throwable error) {
        logger.debug("Error on {}", this.connection, error);
        dispatch(() -> {
            if (future != null) {
                future.completeExceptionally(error);
            }
            this.listeners.forEach(entry -> entry.call("exception", l -> l.onException(this.connection, error)));
        });
    }

    private void dispatch(final Runnable action) {
        try {
            this.dispatcher.execute(action);
        } catch (final RuntimeException e) {
            // e.g. the executor has been shut down by close()
            logger.debug("Notification of {} dropped: {}", this.connection, e.toString());
        }
    }

    private final class Entry {
        private final GatewayConnectionListener listener;
        private TransportState heard;

        private Entry(final GatewayConnectionListener listener) {
            this.listener = listener;
        }

        private void stateChanged(final TransportState newState, final String message) {
            synchronized (this) {
                if (this.heard == newState) {
                    return;
                }
                this.heard = newState;
            }
            call("state " + newState, l -> l.onStateChanged(connection, newState, message));
        }

        private void call(final String what, final Consumer<GatewayConnectionListener> action) {
            try {
                action.accept(this.listener);
            } catch (final RuntimeException e) {
                logger.warn("Listener {} of {} failed on {}", this.listener, connection, what, e);
            }
        }
    }
}
