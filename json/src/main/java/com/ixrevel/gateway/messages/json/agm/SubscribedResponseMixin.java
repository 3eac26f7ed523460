/*
 * Supplies the Jackson bindings for the agm subscribed response: the creator constructor takes
 * three JSON keys and hands them to the superclass constructor, and the re-declared abstract
 * getters only name the keys used when writing.
 */
package com.ixrevel.gateway.messages.json.agm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrevel.gateway.messages.agm.SubscribedResponse;
import com.ixrevel.gateway.messages.json.GatewayMessageMixin;

public abstract class SubscribedResponseMixin extends SubscribedResponse implements GatewayMessageMixin {
    @JsonCreator
    public SubscribedResponseMixin(@JsonProperty("request_id") String requestId,
                                   @JsonProperty("subscriber_id") String peerId,
                                   @JsonProperty("subscription_id") String subscriptionId) {
        // Arguments pass through in declared order, so the key bound to each parameter decides
        // which field it fills.
        super(requestId, peerId, subscriptionId);
    }

    @Override
    @JsonProperty("request_id")
    public abstract String getRequestId();

    /**
     * Written as peer_id, a key the constructor above does not read.
     */
    @Override
    @JsonProperty("peer_id")
    public abstract String getPeerId();

    @Override
    @JsonProperty("subscription_id")
    public abstract String getSubscriptionId();
}
