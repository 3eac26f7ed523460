/*
 * Supplies Jackson read and write mappings for Accepted, binding its three string identifiers to
 * subscription_id, peer_id and stream_id in both directions.
 */
package com.ixrevel.gateway.messages.json.agm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrevel.gateway.messages.agm.Accepted;
import com.ixrevel.gateway.messages.json.GatewayMessageMixin;

/**
 * Abstract, so never instantiated; it only carries Jackson annotations mapping Accepted's fields
 * to snake_case JSON keys.
 */
public abstract class AcceptedMixin extends Accepted implements GatewayMessageMixin {
    /**
     * Jackson applies a mix-in constructor to the target constructor with the same parameter
     * types, so these three Strings must stay in the order and types of Accepted's constructor; a
     * missing key passes null.
     */
    @JsonCreator
    public AcceptedMixin(@JsonProperty("subscription_id") String subscriptionId,
                         @JsonProperty("peer_id") String peerId,
                         @JsonProperty("stream_id") String streamId) {
        super(subscriptionId, peerId, streamId);
    }

    @Override
    @JsonProperty("subscription_id")
    public abstract String getSubscriptionId();

    @Override
    @JsonProperty("peer_id")
    public abstract String getPeerId();

    @Override
    @JsonProperty("stream_id")
    public abstract String getStreamId();
    
}
