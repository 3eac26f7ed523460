/*
 * Supplies JSON names for ContextUpdated so Jackson can build it from peer_id, updater_id,
 * context_id and a nested delta object.
 */
package com.ixrevel.gateway.messages.json.global.contexts;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrevel.gateway.messages.global.contexts.ContextDelta;
import com.ixrevel.gateway.messages.global.contexts.ContextUpdated;
import com.ixrevel.gateway.messages.json.GatewayMessageMixin;

/**
 * Jackson mixin for ContextUpdated. All three IDs are abstract getters that carry only their JSON
 * names.
 */
public abstract class ContextUpdatedMixin extends ContextUpdated implements GatewayMessageMixin {
    /**
     * The delta property is bound as a whole ContextDelta object, so its nested fields follow
     * whatever Jackson configuration applies to ContextDelta. Parameter order must match the
     * ContextUpdated constructor, since mix-in creators are linked by signature.
     */
    @JsonCreator
    public ContextUpdatedMixin(@JsonProperty("peer_id") final String peerId,
                                     @JsonProperty("updater_id") final String updaterId,
                                     @JsonProperty("context_id") String contextId,
                                     @JsonProperty("delta") ContextDelta delta) {
        super(peerId, updaterId, contextId, delta);
    }

    @JsonProperty("peer_id")
    public abstract String getPeerId();

    @JsonProperty("updater_id")
    public abstract String getUpdaterId();

    @JsonProperty("context_id")
    public abstract String getContextId();
}
