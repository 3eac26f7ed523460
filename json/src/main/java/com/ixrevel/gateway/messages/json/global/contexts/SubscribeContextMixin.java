/*
 * Supplies JSON names for SubscribeContext, a message with peer, request and context IDs, for
 * Jackson to read and write.
 */
package com.ixrevel.gateway.messages.json.global.contexts;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrevel.gateway.messages.global.contexts.SubscribeContext;
import com.ixrevel.gateway.messages.json.GatewayMessageMixin;

/**
 * Jackson mixin for SubscribeContext. It maps the three IDs to snake_case JSON names, and
 * getContextId only delegates to the superclass.
 */
public abstract class SubscribeContextMixin extends SubscribeContext implements GatewayMessageMixin {
    /**
     * Linked by Jackson to the SubscribeContext constructor taking three Strings, so the order
     * must stay peerId, requestId, contextId; because all three share one type, swapping them here
     * would still compile but bind the wrong values.
     */
    @JsonCreator
    public SubscribeContextMixin(@JsonProperty("peer_id") final String peerId,
                                       @JsonProperty("request_id") final String requestId,
                                       @JsonProperty("context_id") String contextId) {
        super(peerId, requestId, contextId);
    }

    @JsonProperty("request_id")
    public abstract String getRequestId();

    @JsonProperty("peer_id")
    public abstract String getPeerId();

    @JsonProperty("context_id")
    @Override
    public String getContextId() {
        return super.getContextId();
    }
}
