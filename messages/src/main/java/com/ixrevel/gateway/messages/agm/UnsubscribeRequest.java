/*
 * Immutable agm unsubscribe request holding the request and peer ids, the subscription to end, and
 * an optional reason uri and text, all stored as given.
 */
package com.ixrevel.gateway.messages.agm;

import com.ixrevel.gateway.messages.GatewayMessageType;
import com.ixrevel.gateway.messages.GatewayPeerMessage;
import com.ixrevel.gateway.messages.GatewayRequestResponse;

/**
 * Has the same subscription and reason fields as SubscriptionCancelled plus a requestId.
 */
public class UnsubscribeRequest implements GatewayRequestResponse, GatewayPeerMessage {

    private final String requestId;
    private final String peerId;
    private final String subscriptionId;
    /**
     * Optional: the test's agm unsubscribe row carries neither reason key, so writing must leave
     * both out when null.
     */
    private final String reasonUri;
    private final String reason;

    public UnsubscribeRequest(String requestId, String peerId, String subscriptionId, String reasonUri, String reason) {
        this.requestId = requestId;
        this.peerId = peerId;
        this.subscriptionId = subscriptionId;
        this.reasonUri = reasonUri;
        this.reason = reason;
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

    public String getReasonUri() {
        return reasonUri;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public GatewayMessageType getMessageType() {
        // Gives wire type unsubscribe in domain agm; the bus UnsubscribeRequest shares the type
        // name.
        return GatewayMessageType.UNSUBSCRIBE;
    }
}
