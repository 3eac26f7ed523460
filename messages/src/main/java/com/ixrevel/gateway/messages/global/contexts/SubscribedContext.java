/*
 * Immutable answer tagged SUBSCRIBED_CONTEXT that carries the request id it answers, the recipient
 * peer, the context id and the context's data map.
 */
package com.ixrevel.gateway.messages.global.contexts;

import com.ixrevel.gateway.messages.GatewayMessageType;
import com.ixrevel.gateway.messages.GatewayPeerMessage;
import com.ixrevel.gateway.messages.GatewayRequestResponse;

import java.util.Map;

/**
 * Answers a subscribe or create request with the context's current data.
 */
public class SubscribedContext implements GatewayRequestResponse, GatewayPeerMessage {
    private final String requestId;
    private final String peerId;
    private final String contextId;
    /**
     * Held by reference as given, without a copy.
     */
    private final Map<String, Object> data;

    /**
     * Unlike the request classes in this package, this takes the request id first and the peer id
     * second; both are Strings, so swapped arguments still compile.
     */
    public SubscribedContext(String requestId, String peerId, String contextId, Map<String, Object> data) {
        this.requestId = requestId;
        this.peerId = peerId;
        this.contextId = contextId;
        this.data = data;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    @Override
    public String getPeerId() {
        return peerId;
    }

    public String getContextId() {
        return contextId;
    }

    public Map<String, Object> getData() {
        return data;
    }

    @Override
    public GatewayMessageType getMessageType() {
        return GatewayMessageType.SUBSCRIBED_CONTEXT;
    }
}
