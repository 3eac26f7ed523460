/*
 * Supplies JSON names for UpdateContext so Jackson can read a message made of three IDs and a
 * nested delta.
 */
package com.ixrevel.gateway.messages.json.global.contexts;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrevel.gateway.messages.global.contexts.ContextDelta;
import com.ixrevel.gateway.messages.global.contexts.UpdateContext;
import com.ixrevel.gateway.messages.json.GatewayMessageMixin;

/**
 * Jackson mixin for UpdateContext. The IDs are bound both ways, while delta is read as a nested
 * ContextDelta through the constructor only.
 */
public abstract class UpdateContextMixin extends UpdateContext implements GatewayMessageMixin {
    /**
     * delta is read as a nested ContextDelta object, so a malformed delta fails the whole message.
     * The order peerId, requestId, contextId, delta must match the UpdateContext constructor,
     * which Jackson finds by signature.
     */
    @JsonCreator
    public UpdateContextMixin(@JsonProperty("peer_id") final String peerId,
                                    @JsonProperty("request_id") final String requestId,
                                    @JsonProperty("context_id") String contextId,
                                    @JsonProperty("delta") ContextDelta delta) {
        super(peerId, requestId, contextId, delta);
    }

    @JsonProperty("request_id")
    public abstract String getRequestId();

    @JsonProperty("peer_id")
    public abstract String getPeerId();

    /**
     * Overridden only to give the annotation a concrete method, and the value comes unchanged from
     * UpdateContext.
     */
    @JsonProperty("context_id")
    @Override
    public String getContextId() {
        return super.getContextId();
    }
}
