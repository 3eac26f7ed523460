/*
 * Maps PeerAdded to JSON: the creator builds it from peer_id, new_peer_id, identity and meta, and
 * the getters write the same four keys back.
 */
package com.ixrevel.gateway.messages.json.agm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrevel.gateway.messages.agm.PeerAdded;
import com.ixrevel.gateway.messages.json.GatewayMessageMixin;

import java.util.Map;

public abstract class PeerAddedMixin extends PeerAdded implements GatewayMessageMixin {
    /**
     * peer_id and new_peer_id are distinct keys. identity and meta are read as free-form maps, and
     * are null when the key is absent.
     */
    @JsonCreator
    public PeerAddedMixin(@JsonProperty("peer_id") String peerId,
                          @JsonProperty("new_peer_id") String newPeerId,
                          @JsonProperty("identity") Map<String, Object> identity,
                          @JsonProperty("meta") Map<String, Object> meta) {
        super(peerId, newPeerId, identity, meta);
    }

    @Override
    @JsonProperty("peer_id")
    public abstract String getPeerId();

    @Override
    @JsonProperty("new_peer_id")
    public abstract String getNewPeerId();

    /**
     * identity is written as whatever map the object holds; with no inclusion override, a null
     * identity is emitted or dropped according to the mapper default.
     */
    @Override
    @JsonProperty("identity")
    public abstract Map<String, Object> getIdentity();

    /**
     * meta follows the same rules as identity.
     */
    @Override
    @JsonProperty("meta")
    public abstract Map<String, Object> getMeta();
}
