/*
 * Binds the Event message to snake_case JSON for Jackson, naming each constructor argument for
 * reading and each getter for writing.
 */
package com.ixrevel.gateway.messages.json.agm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrevel.gateway.messages.agm.Event;
import com.ixrevel.gateway.messages.json.GatewayMessageMixin;

import java.util.Map;

public abstract class EventMixin extends Event implements GatewayMessageMixin {
    /**
     * The six parameters must match Event's constructor in type and order for Jackson to use this
     * creator. Because oob, sequence and snapshot are boxed types, a missing field gives null
     * rather than false or zero.
     */
    @JsonCreator
    public EventMixin(@JsonProperty("peer_id") String peerId,
                      @JsonProperty("subscription_id") String subscriptionId,
                      @JsonProperty("oob") Boolean oob,
                      @JsonProperty("sequence") Long sequence,
                      @JsonProperty("snapshot") Boolean snapshot,
                      @JsonProperty("data") Map<String, Object> data) {
        super(peerId, subscriptionId, oob, sequence, snapshot, data);
    }

    @Override
    @JsonProperty("peer_id")
    public abstract String getPeerId();

    @Override
    @JsonProperty("subscription_id")
    public abstract String getSubscriptionId();

    @Override
    @JsonProperty("oob")
    public abstract Boolean getOob();

    @Override
    @JsonProperty("sequence")
    public abstract Long getSequence();

    @Override
    @JsonProperty("snapshot")
    public abstract Boolean getSnapshot();

    @Override
    @JsonProperty("data")
    @JsonInclude()
    public abstract Map<String, Object> getData();
}
