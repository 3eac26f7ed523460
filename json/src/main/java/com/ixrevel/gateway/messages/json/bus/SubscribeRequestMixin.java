/*
 * Names the JSON keys for a bus SubscribeRequest. The constructor parameters set the keys read in.
 * Each getter override only returns the parent's value, so that it can carry the name written out.
 */
package com.ixrevel.gateway.messages.json.bus;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrevel.gateway.messages.bus.SubscribeRequest;

public abstract class SubscribeRequestMixin extends SubscribeRequest
{
    public SubscribeRequestMixin(
        @JsonProperty("request_id") final String requestId,
        @JsonProperty("peer_id") final String peerId,
        @JsonProperty("topic") final String topic,
        @JsonProperty("routing_key") final String routingKey)
    {
        super(requestId, peerId, topic, routingKey);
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
     * Unlike the other three fields, topic gets no getter override here.
     */
    @JsonProperty("routing_key")
    @Override
    public String getRoutingKey()
    {
        return super.getRoutingKey();
    }
}
