/*
 * Immutable notice that carries a ContextDelta for one context to one peer, tagged
 * CONTEXT_UPDATED. The delta may be a Reset holding the whole new data, or an Update whose apply
 * method turns the old data into new data.
 */
package com.ixrevel.gateway.messages.global.contexts;

import com.ixrevel.gateway.messages.GatewayMessageType;
import com.ixrevel.gateway.messages.GatewayPeerMessage;

/**
 * A notice with no request id. peerId is the recipient, updaterId the peer that changed the
 * context.
 */
public class ContextUpdated implements GatewayPeerMessage {
    private final String peerId;
    private final String updaterId;
    private final String contextId;
    /**
     * Stored as given, so a receiver must check isReset before casting to Reset or Update.
     */
    private final ContextDelta delta;

    public ContextUpdated(String peerId, String updaterId, String contextId, ContextDelta delta) {
        this.peerId = peerId;
        this.updaterId = updaterId;
        this.contextId = contextId;
        this.delta = delta;
    }

    @Override
    public String getPeerId() {
        return peerId;
    }

    public String getUpdaterId() {
        return updaterId;
    }

    public String getContextId() {
        return contextId;
    }

    public ContextDelta getDelta() {
        return delta;
    }

    @Override
    public GatewayMessageType getMessageType() {
        return GatewayMessageType.CONTEXT_UPDATED;
    }
}
