/*
 * Holds a POST message in final fields: a peer id, a subscription id, a sequence number, a
 * snapshot flag and a data map, each set once by the constructor.
 */
package com.ixrevel.gateway.messages.agm;

import com.ixrevel.gateway.messages.GatewayMessageType;
import com.ixrevel.gateway.messages.GatewayPeerMessage;

import java.util.Map;

/**
 * Same fields as Event except oob. Publish has the same fields but uses streamId in place of
 * subscriptionId.
 */
public class Post implements GatewayPeerMessage {

    private final String peerId;
    private final String subscriptionId;
    /**
     * Sequence and snapshot are boxed, so they can be null. Code that unboxes getSequence or
     * getSnapshot must check first or it will get a NullPointerException.
     */
    private final Long sequence;
    private final Boolean snapshot;
    private final Map<String, Object> data;

    public Post(String peerId, String subscriptionId, Long sequence, Boolean snapshot, Map<String, Object> data) {
        this.peerId = peerId;
        this.subscriptionId = subscriptionId;
        this.sequence = sequence;
        this.snapshot = snapshot;
        this.data = data;
    }

    public String getPeerId() {
        return peerId;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public Long getSequence() {
        return sequence;
    }

    public Boolean getSnapshot() {
        return snapshot;
    }

    /**
     * Returns the constructor's map itself, so edits made through it change this message's data.
     */
    public Map<String, Object> getData() {
        return data;
    }

    @Override
    public GatewayMessageType getMessageType() {
        return GatewayMessageType.POST;
    }
}
