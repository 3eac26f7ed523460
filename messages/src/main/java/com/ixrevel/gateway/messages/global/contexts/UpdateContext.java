/*
 * Immutable request from a peer to change a context by id with a ContextDelta, tagged
 * UPDATE_CONTEXT and carrying a request id for its answer.
 */
package com.ixrevel.gateway.messages.global.contexts;

import com.ixrevel.gateway.messages.GatewayMessageType;
import com.ixrevel.gateway.messages.GatewayPeerMessage;
import com.ixrevel.gateway.messages.GatewayRequestResponse;

public class UpdateContext implements GatewayRequestResponse, GatewayPeerMessage {
    private final String peerId;
    private final String requestId;
    private final String contextId;
    /**
     * A delta from Builder.update() leaves out every setPath command; only updatePaths() keeps
     * them, so a builder that set paths must finish with updatePaths.
     */
    private final ContextDelta delta;

    public UpdateContext(String peerId, String requestId, String contextId, ContextDelta delta) {
        this.peerId = peerId;
        this.requestId = requestId;
        this.contextId = contextId;
        this.delta = delta;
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

    public ContextDelta getDelta() {
        return delta;
    }

    @Override
    public GatewayMessageType getMessageType() {
        return GatewayMessageType.UPDATE_CONTEXT;
    }
}
