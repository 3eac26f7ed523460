/*
 * Holds an EVENT message in final fields: data for a subscription and peer, an out-of-band flag, a
 * sequence number and a snapshot marker. The constructor stores the six values and the getters
 * return them as they are.
 */
package com.ixrevel.gateway.messages.agm;

import com.ixrevel.gateway.messages.GatewayMessageType;
import com.ixrevel.gateway.messages.GatewayPeerMessage;

import java.util.Map;

/**
 * Same fields as Post plus the oob flag.
 */
public class Event implements GatewayPeerMessage {

    private final String peerId;
    private final String subscriptionId;
    /**
     * The boxed Boolean and Long fields can be null. Unboxing a getter result into boolean or long
     * then throws NullPointerException, so callers must check first.
     */
    private final Boolean oob;
    private final Long sequence;
    private final Boolean snapshot;
    private final Map<String, Object> data;

    public Event(String peerId, String subscriptionId, Boolean oob, Long sequence, Boolean snapshot, Map<String, Object> data) {
        this.peerId = peerId;
        this.subscriptionId = subscriptionId;
        this.oob = oob;
        this.sequence = sequence;
        this.snapshot = snapshot;
        this.data = data;
    }

    @Override
    public String getPeerId() {
        return peerId;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public Boolean getOob() {
        return oob;
    }

    public Long getSequence() {
        return sequence;
    }

    public Boolean getSnapshot() {
        return snapshot;
    }

    public Map<String, Object> getData() {
        return data;
    }

    @Override
    public GatewayMessageType getMessageType() {
        return GatewayMessageType.EVENT;
    }
}
