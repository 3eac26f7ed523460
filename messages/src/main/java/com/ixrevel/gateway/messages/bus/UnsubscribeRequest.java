/*
 * Holds the request id, peer id and subscription id given to the constructor and maps to
 * TOPIC_UNSUBSCRIBE, so it is written as type unsubscribe in domain bus.
 */
package com.ixrevel.gateway.messages.bus;

import com.ixrevel.gateway.messages.GatewayMessageType;
import com.ixrevel.gateway.messages.GatewayPeerMessage;
import com.ixrevel.gateway.messages.GatewayRequestResponse;

/**
 * An UnsubscribeRequest cancels the topic subscription with the given subscription id.
 */
public class UnsubscribeRequest implements GatewayRequestResponse, GatewayPeerMessage {
    private String requestId;
    private String peerId;
    private String subscriptionId;

    public UnsubscribeRequest(String requestId, String peerId, String subscriptionId) {
        this.requestId = requestId;
        this.peerId = peerId;
        this.subscriptionId = subscriptionId;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    @Override
    public String getPeerId() {
        return peerId;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    @Override
    public GatewayMessageType getMessageType() {
        // Unlike the agm request of the same wire type, this one has no reason fields.
        return GatewayMessageType.TOPIC_UNSUBSCRIBE;
    }
}
