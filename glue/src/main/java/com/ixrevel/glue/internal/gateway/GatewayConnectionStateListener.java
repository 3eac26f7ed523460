/*
 * Base for listeners that react only to transport state changes: acceptMessage is final and always
 * returns false, so no subclass can accept gateway messages. The connected factory returns a
 * listener that runs its action every time the connection enters Connected. Any exception from the
 * action is logged at error level and not passed back to the connection.
 */
package com.ixrevel.glue.internal.gateway;

import com.ixrevel.gateway.connection.GatewayConnection;
import com.ixrevel.gateway.connection.GatewayConnectionListener;
import com.ixrevel.gateway.connection.TransportState;
import com.ixrevel.gateway.messages.GatewayMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class GatewayConnectionStateListener implements GatewayConnectionListener {

    private static final Logger log = LoggerFactory.getLogger(GatewayConnectionStateListener.class);

    /**
     * The action runs again on every later Connected transition, not just the first.
     */
    public static GatewayConnectionListener connected(Runnable action) {
        return new TriggerActionListener(TransportState.Connected, action);
    }

    protected GatewayConnectionStateListener() {
    }

    @Override
    public final boolean acceptMessage(GatewayConnection connection, GatewayMessage message) {
        return false;
    }

    static class TriggerActionListener extends GatewayConnectionStateListener {

        private final TransportState state;
        private final Runnable action;

        public TriggerActionListener(final TransportState state, final Runnable action) {
            this.state = state;
            this.action = action;
        }

        @Override
        public void onStateChanged(GatewayConnection connection, TransportState state, String transportMessage) {
            // Catching here keeps a failing action from reaching the connection's listener
            // dispatch.
            try {
                log.trace("State change detected to {}", state);
                if (state == this.state) {
                    log.debug("Fire state change to {} action {}", this.state, action);
                    this.action.run();
                }
            } 
            catch (Exception ex) {
                log.error("error on state change", ex);
            }
        }

    }

}
