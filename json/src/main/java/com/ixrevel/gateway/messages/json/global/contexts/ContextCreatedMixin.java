/*
 * Attaches JSON names to ContextCreated for Jackson, which applies a mix-in's annotations to the
 * target type by matching constructor and method signatures.
 */
package com.ixrevel.gateway.messages.json.global.contexts;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrevel.gateway.messages.global.contexts.ContextCreated;
import com.ixrevel.gateway.messages.json.GatewayMessageMixin;

/**
 * Jackson mixin for ContextCreated. It binds peer_id, request_id and context_id both ways, and the
 * getters only delegate.
 */
public abstract class ContextCreatedMixin extends ContextCreated implements GatewayMessageMixin {
    @JsonProperty("peer_id")
    public abstract String getPeerId();

    @JsonProperty("request_id")
    @Override
    public String getRequestId() {
        return super.getRequestId();
    }

    @JsonProperty("context_id")
    @Override
    public String getContextId() {
        return super.getContextId();
    }

    /**
     * Jackson links this creator to the ContextCreated constructor with the same three-String
     * signature, so the parameter order here must follow super's order, while the JSON properties
     * themselves may arrive in any order.
     */
    @JsonCreator
    public ContextCreatedMixin(@JsonProperty("peer_id") String peerId,
                                     @JsonProperty("request_id") String requestId,
                                     @JsonProperty("context_id") String contextId) {
        super(peerId, requestId, contextId);
    }
}
