/*
 * Binds request_id, peer_id and subscription_id to a bus UnsubscribeRequest. Constructor
 * parameters name the keys when reading, and getters that simply return the parent's values name
 * them when writing.
 */
package com.ixrevel.gateway.messages.json.bus;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrevel.gateway.messages.bus.UnsubscribeRequest;

public abstract class UnsubscribeRequestMixin extends UnsubscribeRequest
{
    /**
     * Each parameter carries its JSON key name, which is how Jackson ties a field to an argument,
     * whatever order the keys arrive in.
     */
    public UnsubscribeRequestMixin(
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

    @JsonProperty("subscription_id")
    @Override
    public String getSubscriptionId()
    {
        return super.getSubscriptionId();
    }
}
