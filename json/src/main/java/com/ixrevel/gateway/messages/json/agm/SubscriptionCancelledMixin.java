/*
 * Maps SubscriptionCancelled to JSON using the same four keys and constructor order as
 * DropSubscriptionMixin: peer_id, subscription_id, reason_uri and reason.
 */
package com.ixrevel.gateway.messages.json.agm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrevel.gateway.messages.agm.SubscriptionCancelled;
import com.ixrevel.gateway.messages.json.GatewayMessageMixin;

public abstract class SubscriptionCancelledMixin extends SubscriptionCancelled implements GatewayMessageMixin {
    /**
     * Nothing in these four keys tells this message apart from DropSubscription, so the type to
     * read must be chosen before this creator is reached.
     */
    @JsonCreator
    public SubscriptionCancelledMixin(@JsonProperty("peer_id") String peerId,
                                      @JsonProperty("subscription_id") String subscriptionId,
                                      @JsonProperty("reason_uri") String reasonUri,
                                      @JsonProperty("reason") String reason) {
        super(peerId, subscriptionId, reasonUri, reason);
    }

    @Override
    @JsonProperty("peer_id")
    public abstract String getPeerId();

    @Override
    @JsonProperty("subscription_id")
    public abstract String getSubscriptionId();

    @Override
    @JsonProperty("reason_uri")
    public abstract String getReasonUri();

    @Override
    @JsonProperty("reason")
    public abstract String getReason();
}
