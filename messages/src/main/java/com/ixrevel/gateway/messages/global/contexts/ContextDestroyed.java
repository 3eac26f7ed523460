/*
 * Immutable message that tells one peer a context is gone, carrying the context id and a reason,
 * with its type fixed to CONTEXT_DESTROYED.
 */
package com.ixrevel.gateway.messages.global.contexts;

import com.ixrevel.gateway.messages.GatewayMessageType;
import com.ixrevel.gateway.messages.GatewayPeerMessage;

/**
 * A notice with no request id.
 */
public class ContextDestroyed implements GatewayPeerMessage {
    /**
     * The recipient, returned through the GatewayPeerMessage interface.
     */
    private final String peerId;
    private final String contextId;
    /**
     * Free text stored as given; nothing here checks it or limits it to certain values.
     */
    private final String reason;

    public ContextDestroyed(String peerId, String contextId, String reason) {
        this.peerId = peerId;
        this.contextId = contextId;
        this.reason = reason;
    }

    @Override
    public String getPeerId() {
        return peerId;
    }

    public String getContextId() {
        return contextId;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public GatewayMessageType getMessageType() {
        return GatewayMessageType.CONTEXT_DESTROYED;
    }
}
