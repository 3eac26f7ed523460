/*
 * Immutable request from a peer to create a named context with initial data and a lifetime, tagged
 * CREATE_CONTEXT. As a GatewayRequestResponse it carries a request id for matching its answer.
 */
package com.ixrevel.gateway.messages.global.contexts;

import com.ixrevel.gateway.messages.GatewayMessageType;
import com.ixrevel.gateway.messages.GatewayPeerMessage;
import com.ixrevel.gateway.messages.GatewayRequestResponse;

import java.util.Map;

public class CreateContext implements GatewayRequestResponse, GatewayPeerMessage {
    private final String peerId;
    private final String requestId;
    private final String name;
    /**
     * Held by reference and not copied, so a later change to the caller's map also changes this
     * message.
     */
    private final Map<String, Object> data;
    /**
     * The lifetime is a plain string and is not checked here.
     */
    private final String lifetime;

    public CreateContext(String peerId, String requestId, String name, Map<String, Object> data, String lifetime) {
        this.peerId = peerId;
        this.requestId = requestId;
        this.name = name;
        this.data = data;
        this.lifetime = lifetime;
    }

    @Override
    public String getPeerId() {
        return peerId;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public String getLifetime() {
        return lifetime;
    }

    @Override
    public GatewayMessageType getMessageType() {
        return GatewayMessageType.CREATE_CONTEXT;
    }
}
