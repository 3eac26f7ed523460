/*
 * Binds the JSON keys invocation_id, peer_id and result to a Yield. The constructor reads a Yield
 * in, and the getters name the keys when one is written out.
 */
package com.ixrevel.gateway.messages.json.agm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrevel.gateway.messages.agm.Yield;
import com.ixrevel.gateway.messages.json.GatewayMessageMixin;

import java.util.Map;

public abstract class YieldMixin extends Yield implements GatewayMessageMixin
{
    @JsonCreator
    public YieldMixin(
        @JsonProperty("invocation_id") final String invocationId,
        @JsonProperty("peer_id") final String peerId,
        @JsonProperty("result") final Map<String, Object> result)
    {
        super(invocationId, peerId, result);
    }

    @JsonProperty("invocation_id")
    public abstract String getInvocationId();

    @JsonProperty("peer_id")
    public abstract String getPeerId();

    @JsonProperty("result")
    @JsonInclude
    public abstract Map<String, Object> getResult();
}
