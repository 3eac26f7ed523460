/*
 * Holds a METHODS_ADDED message in final fields: a peer id, a server id and a list of Method
 * objects. The constructor keeps the list reference as given.
 */
package com.ixrevel.gateway.messages.agm;

import com.ixrevel.gateway.messages.GatewayMessageType;
import com.ixrevel.gateway.messages.GatewayPeerMessage;

import java.util.List;

/**
 * Methods are carried as full Method objects, while MethodsRemoved names them only by String.
 */
public class MethodsAdded implements GatewayPeerMessage {
    private final String peerId;
    private final String serverId;
    private final List<Method> methods;

    public MethodsAdded(String peerId, String serverId, List<Method> methods) {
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
     * The list is returned uncopied, so callers both see and cause later changes to it. Nothing
     * guards against null.
     */
    public List<Method> getMethods() {
        return methods;
    }

    @Override
    public GatewayMessageType getMessageType() {
        return GatewayMessageType.METHODS_ADDED;
    }
}
