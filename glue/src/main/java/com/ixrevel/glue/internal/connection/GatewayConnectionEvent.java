/*
 * An immutable connection event that carries a connected flag, a name and a reason. create sets
 * the flag to true only for TransportState.Connected, takes the name from the connection's URI and
 * uses the message as the reason. equals and hashCode cover all three fields through
 * Objects.equals and Objects.hash, so a null name or reason is accepted.
 */
package com.ixrevel.glue.internal.connection;

import com.ixrevel.gateway.connection.GatewayConnection;
import com.ixrevel.gateway.connection.TransportState;
import com.ixrevel.glue.core.connection.ConnectionEvent;

import java.util.Objects;

final class GatewayConnectionEvent implements ConnectionEvent {

    static ConnectionEvent create(GatewayConnection connection, TransportState state, String message) {
        return new GatewayConnectionEvent(state == TransportState.Connected, connection.getConnectionUri(), message);
    }

    GatewayConnectionEvent(boolean connected, String name, String reason) {
        this.connected = connected;
        this.name = name;
        this.reason = reason;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public String reason() {
        return reason;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null. The class is final, so no subclass can make equality
        // asymmetric.
        if(!(o instanceof GatewayConnectionEvent))
            return false;
        GatewayConnectionEvent that = (GatewayConnectionEvent) o;
        return connected == that.connected &&
                Objects.equals(name, that.name) &&
                Objects.equals(reason, that.reason);
    }

    @Override
    public int hashCode() {
        return Objects.hash(connected, name, reason);
    }

    @Override
    public String toString() {
        // Example: connected true, name "n" and reason "up" give ConnectionEvent: {connected:true,
        // name:'n', reason:'up'}.
        return "ConnectionEvent: {" +
                "connected:" + connected +
                ", name:'" + name + '\'' +
                ", reason:'" + reason + '\'' +
                '}';
    }

    private final boolean connected;
    private final String name;
    private final String reason;
}
