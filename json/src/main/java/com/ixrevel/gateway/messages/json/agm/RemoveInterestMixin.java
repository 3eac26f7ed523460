/*
 * Maps RemoveInterest to JSON with six string keys, joining peer_id, method_id, subscription_id
 * and caller_id with the reason_uri and reason pair that DropSubscriptionMixin also uses.
 */
package com.ixrevel.gateway.messages.json.agm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrevel.gateway.messages.agm.RemoveInterest;
import com.ixrevel.gateway.messages.json.GatewayMessageMixin;

public abstract class RemoveInterestMixin extends RemoveInterest implements GatewayMessageMixin {
    @JsonCreator
    public RemoveInterestMixin(@JsonProperty("peer_id") String peerId,
                               @JsonProperty("method_id") String methodId,
                               @JsonProperty("subscription_id") String subscriptionId,
                               @JsonProperty("caller_id") String callerId,
                               @JsonProperty("reason_uri") String reasonUri,
                               @JsonProperty("reason") String reason) {
        super(peerId, methodId, subscriptionId, callerId, reasonUri, reason);
    }

    @Override
    @JsonProperty("peer_id")
    public abstract String getPeerId();

    @Override
    @JsonProperty("method_id")
    public abstract String getMethodId();

    @Override
    @JsonProperty("subscription_id")
    public abstract String getSubscriptionId();

    @Override
    @JsonProperty("caller_id")
    public abstract String getCallerId();

    @Override
    @JsonProperty("reason_uri")
    public abstract String getReasonUri();

    @Override
    @JsonProperty("reason")
    public abstract String getReason();

}
