/*
 * Answers a request with a peer id, the available domains, a resolved identity map and options,
 * all fixed at construction. It serves both as a request response through its request id and as a
 * peer message through its peer id. It always reports the WELCOME message type.
 */
package com.ixrevel.gateway.messages.global;

import com.ixrevel.gateway.messages.GatewayMessageType;
import com.ixrevel.gateway.messages.GatewayPeerMessage;
import com.ixrevel.gateway.messages.GatewayRequestResponse;

import java.util.List;
import java.util.Map;

/**
 * The success response to a Hello message is the Welcome message.
 */
public class WelcomeResponse implements GatewayRequestResponse, GatewayPeerMessage {
    private final String requestId;
    private final String peerId;
    /**
     * The list and the map are stored by reference without copying or null checks, so the getters
     * return the caller's own collections.
     */
    private final List<AvailableDomain> availableDomains;
    private final Map<String, Object> resolvedIdentity;
    private final WelcomeOptions options;

    public WelcomeResponse(String requestId,
                           String peerId,
                           List<AvailableDomain> availableDomains,
                           Map<String, Object> resolvedIdentity,
                           WelcomeOptions options) {
        this.requestId = requestId;
        this.peerId = peerId;
        this.availableDomains = availableDomains;
        this.resolvedIdentity = resolvedIdentity;
        this.options = options;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    @Override
    public String getPeerId() {
        return peerId;
    }

    public List<AvailableDomain> getAvailableDomains() {
        return availableDomains;
    }

    public Map<String, Object> getResolvedIdentity() {
        return resolvedIdentity;
    }

    public WelcomeOptions getOptions() {
        return options;
    }

    @Override
    public GatewayMessageType getMessageType() {
        return GatewayMessageType.WELCOME;
    }
}
