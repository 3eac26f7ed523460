/*
 * Binds the Post message to snake_case JSON for Jackson in the same way as the event mixin, but
 * without an oob field.
 */
package com.ixrevel.gateway.messages.json.agm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrevel.gateway.messages.agm.Post;
import com.ixrevel.gateway.messages.json.GatewayMessageMixin;

import java.util.Map;

public abstract class PostMixin extends Post implements GatewayMessageMixin {
    /**
     * The parameters must keep Post's constructor order and types (peer, subscription, sequence,
     * snapshot, data) for Jackson to bind this creator. Fields absent from the JSON become null.
     */
    @JsonCreator
    public PostMixin(@JsonProperty("peer_id") String peerId,
                     @JsonProperty("subscription_id") String subscriptionId,
                     @JsonProperty("sequence") Long sequence,
                     @JsonProperty("snapshot") Boolean snapshot,
                     @JsonProperty("data") Map<String, Object> data) {
        super(peerId, subscriptionId, sequence, snapshot, data);
    }

    @Override
    @JsonProperty("peer_id")
    public abstract String getPeerId();

    @Override
    @JsonProperty("subscription_id")
    public abstract String getSubscriptionId();

    @Override
    @JsonProperty("sequence")
    public abstract Long getSequence();

    @Override
    @JsonProperty("snapshot")
    public abstract Boolean getSnapshot();

    @Override
    @JsonProperty("data")
    @JsonInclude()
    public abstract Map<String, Object> getData();
}
