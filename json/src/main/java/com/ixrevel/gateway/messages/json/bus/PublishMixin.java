/*
 * Gives a bus Publish its snake_case JSON names. The constructor annotations name the keys read
 * in. The overriding getters only return the parent's value, and they carry the names written out.
 */
package com.ixrevel.gateway.messages.json.bus;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrevel.gateway.messages.bus.Publish;

import java.util.Map;

public abstract class PublishMixin extends Publish
{
    /**
     * topic has a named constructor parameter but no getter override in this class. Its output
     * name is therefore not set here.
     */
    public PublishMixin(
        @JsonProperty("peer_id") final String peerId,
        @JsonProperty("topic") final String topic,
        @JsonProperty("routing_key") final String routingKey,
        @JsonProperty("target_identity") final Map<String, Object> targetIdentity,
        @JsonProperty("data") final Object data)
    {
        super(peerId, topic, routingKey, targetIdentity, data);
    }

    @JsonProperty("peer_id")
    @Override
    public String getPeerId()
    {
        return super.getPeerId();
    }

    @JsonProperty("routing_key")
    @Override
    public String getRoutingKey()
    {
        return super.getRoutingKey();
    }

    @JsonProperty("target_identity")
    @Override
    public Map<String, Object> getTargetIdentity()
    {
        return super.getTargetIdentity();
    }

    @JsonProperty("data")
    @JsonInclude
    @Override
    public Object getData()
    {
        return super.getData();
    }
}
