/*
 * Maps PeerRemoved to JSON with four string keys, peer_id, removed_id, reason_uri and reason,
 * matched to its constructor on reading and its getters on writing.
 */
package com.ixrevel.gateway.messages.json.agm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrevel.gateway.messages.agm.PeerRemoved;
import com.ixrevel.gateway.messages.json.GatewayMessageMixin;

public abstract class PeerRemovedMixin extends PeerRemoved implements GatewayMessageMixin {
    /**
     * Every parameter is a String, so a missing key yields null and a non-string scalar such as a
     * number is coerced to its text form by Jackson's default String handling.
     */
    @JsonCreator
    public PeerRemovedMixin(@JsonProperty("peer_id") String peerId,
                            @JsonProperty("removed_id") String removedId,
                            @JsonProperty("reason_uri") String reasonUri,
                            @JsonProperty("reason") String reason) {
        super(peerId, removedId, reasonUri, reason);
    }

    @Override
    @JsonProperty("peer_id")
    public abstract String getPeerId();

    @Override
    @JsonProperty("removed_id")
    public abstract String getRemovedId();

    @Override
    @JsonProperty("reason_uri")
    public abstract String getReasonUri();

    @Override
    @JsonProperty("reason")
    public abstract String getReason();
}
