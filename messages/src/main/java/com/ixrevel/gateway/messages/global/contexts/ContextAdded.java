/*
 * Notice sent to a peer that a context was added. It carries the recipient peer id, the creator's
 * id, and the context id and name, typed as CONTEXT_ADDED. The domain comes from the message type.
 */
package com.ixrevel.gateway.messages.global.contexts;

import com.ixrevel.gateway.messages.GatewayMessageType;
import com.ixrevel.gateway.messages.GatewayPeerMessage;

public class ContextAdded implements GatewayPeerMessage {
    private final String peerId;
    /**
     * Kept apart from peerId, which names the recipient of this notice, while creatorId names who
     * made the context.
     */
    private final String creatorId;
    private final String contextId;
    private final String name;

    public ContextAdded(String peerId, String creatorId, String contextId, String name) {
        this.peerId = peerId;
        this.creatorId = creatorId;
        this.contextId = contextId;
        this.name = name;
    }

    @Override
    public String getPeerId() {
        return peerId;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public String getContextId() {
        return contextId;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getDomain() {
        // Overrides the domain lookup so it comes from the message type's single domain name, as
        // in HelloRequest and Ping.
        return getMessageType().getSingleDomainName();
    }

    @Override
    public GatewayMessageType getMessageType() {
        return GatewayMessageType.CONTEXT_ADDED;
    }
}
