/*
 * Reports a new context id, tying it to the requesting request and to a peer; the message type is
 * always CONTEXT_CREATED.
 */
package com.ixrevel.gateway.messages.global.contexts;

import com.ixrevel.gateway.messages.GatewayMessageType;
import com.ixrevel.gateway.messages.GatewayPeerMessage;
import com.ixrevel.gateway.messages.GatewayRequestResponse;

public class ContextCreated implements GatewayRequestResponse, GatewayPeerMessage {
    private final String peerId;
    private final String requestId;
    private final String contextId;

    /**
     * The parameters are peer id, then request id, then context id, the reverse of
     * WelcomeResponse's request-then-peer order. All three are strings, so swapped arguments still
     * compile.
     */
    public ContextCreated(String peerId, String requestId, String contextId) {
        this.peerId = peerId;
        this.requestId = requestId;
        this.contextId = contextId;
    }

    @Override
    public String getPeerId() {
        return peerId;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    public String getContextId() {
        return contextId;
    }

    @Override
    public GatewayMessageType getMessageType() {
        return GatewayMessageType.CONTEXT_CREATED;
    }
}
