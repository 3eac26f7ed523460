/*
 * Names the JSON keys request_id, peer_id and subscription_id for a bus SubscribedResponse. The
 * names sit on the constructor for reading and on pass-through getter overrides for writing.
 */
package com.ixrevel.gateway.messages.json.bus;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrevel.gateway.messages.bus.SubscribedResponse;

public abstract class SubscribedResponseMixin extends SubscribedResponse
{
    public SubscribedResponseMixin(
        @JsonProperty("request_id") final String requestId,
        @JsonProperty("peer_id") final String peerId,
        @JsonProperty("subscription_id") final String subscriptionId)
    {
        super(requestId, peerId, subscriptionId);
    }

    @JsonProperty("request_id")
    @Override
    public String getRequestId()
    {
        return super.getRequestId();
    }

    @JsonProperty("peer_id")
    @Override
    public String getPeerId()
    {
        return super.getPeerId();
    }

    /**
     * Each override returns the parent's value unchanged and exists only to hold the annotation.
     */
    @JsonProperty("subscription_id")
    @Override
    public String getSubscriptionId()
    {
        return super.getSubscriptionId();
    }
}
