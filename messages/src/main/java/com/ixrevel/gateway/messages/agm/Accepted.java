/*
 * Holds an ACCEPTED message in three final String fields: a subscription id, a peer id and a
 * stream id. The constructor sets them once without null checks, and the getters only read them
 * back.
 */
package com.ixrevel.gateway.messages.agm;

import com.ixrevel.gateway.messages.GatewayMessageType;
import com.ixrevel.gateway.messages.GatewayPeerMessage;

public class Accepted implements GatewayPeerMessage {
    private final String subscriptionId;
    private final String peerId;
    private final String streamId;

    public Accepted(String subscriptionId, String peerId, String streamId) {
        this.subscriptionId = subscriptionId;
        this.peerId = peerId;
        this.streamId = streamId;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public String getPeerId() {
        return peerId;
    }

    public String getStreamId() {
        return streamId;
    }

    /**
     * Returns the same constant for every instance, so the message type comes from the class, not
     * from any field value.
     */
    @Override
    public GatewayMessageType getMessageType() {
        return GatewayMessageType.ACCEPTED;
    }
}
