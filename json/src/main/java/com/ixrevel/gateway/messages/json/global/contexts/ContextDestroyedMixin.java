/*
 * Gives Jackson snake_case names for ContextDestroyed, using the mix-in's creator to build
 * instances and its getters to name output fields.
 */
package com.ixrevel.gateway.messages.json.global.contexts;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrevel.gateway.messages.global.contexts.ContextDestroyed;
import com.ixrevel.gateway.messages.json.GatewayMessageMixin;

/**
 * Jackson mixin for ContextDestroyed. It binds peer_id and context_id both ways, while "reason" is
 * only read through the constructor.
 */
public abstract class ContextDestroyedMixin extends ContextDestroyed implements GatewayMessageMixin {
    /**
     * The order peerId, contextId, reason must match the ContextDestroyed constructor, and a
     * property missing from the JSON arrives as null.
     */
    @JsonCreator
    public ContextDestroyedMixin(@JsonProperty("peer_id") final String peerId,
                                       @JsonProperty("context_id") final String contextId,
                                       @JsonProperty("reason") final String reason) {
        super(peerId, contextId, reason);
    }

    @JsonProperty("peer_id")
    public abstract String getPeerId();

    @JsonProperty("context_id")
    @Override
    public String getContextId() {
        return super.getContextId();
    }
}
