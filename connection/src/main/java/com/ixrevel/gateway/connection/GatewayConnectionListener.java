/*
 * Callback interface for gateway connection events; each method has a default body, so
 * implementers override only what they need, while the defaults accept every message and ignore
 * all events.
 */
package com.ixrevel.gateway.connection;

import com.ixrevel.gateway.messages.GatewayMessage;

public interface GatewayConnectionListener {

    default boolean acceptMessage(final GatewayConnection connection, final GatewayMessage message) {
        return true;
    }

    default void onMessage(final GatewayConnection connection, final GatewayMessage message) {
    }

    default void onStateChanged(final GatewayConnection connection, final TransportState state, final String message) {
    }

    default void onException(final GatewayConnection connection, final Throwable e) {
    }
}
