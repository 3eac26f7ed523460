/*
 * Holds a METHODS_REMOVED message in final fields: a peer id, a server id and a list of method
 * names. It matches MethodsAdded field for field except for the element type of the list.
 */
package com.ixrevel.gateway.messages.agm;

import com.ixrevel.gateway.messages.GatewayMessageType;
import com.ixrevel.gateway.messages.GatewayPeerMessage;

import java.util.List;

/**
 * Removed methods are named by String, unlike the Method objects in MethodsAdded.
 */
public class MethodsRemoved implements GatewayPeerMessage {
    private final String peerId;
    private final String serverId;
    private final List<String> methods;

    public MethodsRemoved(String peerId, String serverId, List<String> methods) {
        this.peerId = peerId;
        this.serverId = serverId;
        this.methods = methods;
    }

    public String getPeerId() {
        return peerId;
    }

    public String getServerId() {
        return serverId;
    }

    /**
     * Returns the stored list reference, which can be null because the constructor does not check
     * it.
     */
    public List<String> getMethods() {
        return methods;
    }

    @Override
    public GatewayMessageType getMessageType() {
        return GatewayMessageType.METHODS_REMOVED;
    }
}
