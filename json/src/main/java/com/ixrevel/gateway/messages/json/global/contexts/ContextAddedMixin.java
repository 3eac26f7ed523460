/*
 * Maps a ContextAdded message to and from JSON with snake_case keys: the annotated constructor
 * builds it from peer_id, creator_id, context_id and name, and the getters write peer_id,
 * creator_id and context_id back out.
 */
package com.ixrevel.gateway.messages.json.global.contexts;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrevel.gateway.messages.global.contexts.ContextAdded;
import com.ixrevel.gateway.messages.json.GatewayMessageMixin;

public abstract class ContextAddedMixin extends ContextAdded implements GatewayMessageMixin {
    @JsonProperty("peer_id")
    public abstract String getPeerId();

    @JsonProperty("creator_id")
    @Override
    public String getCreatorId() {
        return super.getCreatorId();
    }

    @JsonProperty("context_id")
    @Override
    public String getContextId() {
        return super.getContextId();
    }

    /**
     * Jackson calls this constructor when reading, passing each JSON field by its key, so an
     * absent field arrives as null.
     */
    @JsonCreator
    public ContextAddedMixin(@JsonProperty("peer_id") String peerId,
                                   @JsonProperty("creator_id") String creatorId,
                                   @JsonProperty("context_id") String contextId,
                                   @JsonProperty("name") String name) {
        super(peerId, creatorId, contextId, name);
    }
}
