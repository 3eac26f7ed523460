/*
 * Holds an UNREGISTER request in final fields: a request id, a peer id and a list of method names.
 * The constructor keeps the list reference, and the getters return each value unchanged.
 */
package com.ixrevel.gateway.messages.agm;

import com.ixrevel.gateway.messages.GatewayMessageType;
import com.ixrevel.gateway.messages.GatewayPeerMessage;
import com.ixrevel.gateway.messages.GatewayRequestResponse;

import java.util.List;

/**
 * Methods are named by String, as in MethodsRemoved, not by Method objects as in RegisterRequest.
 */
public class UnregisterRequest implements GatewayRequestResponse, GatewayPeerMessage {

    private final String requestId;
    private final String peerId;
    private final List<String> methods;

    public UnregisterRequest(String requestId, String peerId, List<String> methods) {
        this.requestId = requestId;
        this.peerId = peerId;
        this.methods = methods;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    @Override
    public String getPeerId() {
        return peerId;
    }

    /**
     * The returned list is the constructor's own and is not copied, so it can be null or empty and
     * shows any later changes.
     */
    public List<String> getMethods() {
        return methods;
    }

    @Override
    public GatewayMessageType getMessageType() {
        return GatewayMessageType.UNREGISTER;
    }
}
