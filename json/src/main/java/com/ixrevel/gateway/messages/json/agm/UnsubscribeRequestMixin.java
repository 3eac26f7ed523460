/*
 * Binds the five snake_case JSON keys of an UnsubscribeRequest to its constructor and getters. The
 * same key names are used when a message is read and when it is written.
 */
package com.ixrevel.gateway.messages.json.agm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrevel.gateway.messages.agm.UnsubscribeRequest;
import com.ixrevel.gateway.messages.json.GatewayMessageMixin;

public abstract class UnsubscribeRequestMixin extends UnsubscribeRequest implements GatewayMessageMixin
{
    /**
     * Jackson builds the request through this constructor. Each argument is matched to a field by
     * its key name, so the order of keys in the payload does not matter.
     */
    @JsonCreator
    public UnsubscribeRequestMixin(
        @JsonProperty("request_id") final String requestId,
        @JsonProperty("peer_id") final String peerId,
        @JsonProperty("subscription_id") final String subscriptionId,
        @JsonProperty("reason_uri") final String reasonUri,
        @JsonProperty("reason") final String reason)
    {
        super(requestId, peerId, subscriptionId, reasonUri, reason);
    }

    @JsonProperty("request_id")
    public abstract String getRequestId();

    @JsonProperty("peer_id")
    public abstract String getPeerId();

    @JsonProperty("subscription_id")
    public abstract String getSubscriptionId();

    /**
     * reason_uri and reason are kept as two separate keys, both read and written.
     */
    @JsonProperty("reason_uri")
    public abstract String getReasonUri();

    @JsonProperty("reason")
    public abstract String getReason();
}
