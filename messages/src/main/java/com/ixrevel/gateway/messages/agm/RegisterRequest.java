/*
 * Holds a REGISTER request in final fields: the request id and peer id that its two interfaces
 * require, and a list of Method objects. The constructor stores the list reference unchanged.
 */
package com.ixrevel.gateway.messages.agm;

import com.ixrevel.gateway.messages.GatewayMessageType;
import com.ixrevel.gateway.messages.GatewayPeerMessage;
import com.ixrevel.gateway.messages.GatewayRequestResponse;

import java.util.List;

public class RegisterRequest implements GatewayRequestResponse, GatewayPeerMessage {

    private final String requestId;
    private final String peerId;
    private final List<Method> methods;

    public RegisterRequest(String requestId, String peerId, List<Method> methods) {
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
     * The list is neither copied nor checked, so it can be null or empty, and changes made by its
     * owner show through here.
     */
    public List<Method> getMethods() {
        return methods;
    }

    @Override
    public GatewayMessageType getMessageType() {
        return GatewayMessageType.REGISTER;
    }
}
