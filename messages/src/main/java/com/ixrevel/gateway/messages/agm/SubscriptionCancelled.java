/*
 * Holds a SUBSCRIPTION_CANCELLED message in final fields: a peer id, a subscription id, and a
 * reason given as a URI and as text. The constructor stores the values and the getters return
 * them.
 */
package com.ixrevel.gateway.messages.agm;

import com.ixrevel.gateway.messages.GatewayMessageType;
import com.ixrevel.gateway.messages.GatewayPeerMessage;

/**
 * Same fields and constructor order as DropSubscription; only getMessageType separates them.
 */
public class SubscriptionCancelled implements GatewayPeerMessage {

    private final String peerId;
    private final String subscriptionId;
    private final String reasonUri;
    private final String reason;

    /**
     * Here peerId comes before subscriptionId, the reverse of Accepted and AddInterest, so code
     * that builds several kinds of message must watch the argument order.
     */
    public SubscriptionCancelled(String peerId, String subscriptionId, String reasonUri, String reason) {
        this.peerId = peerId;
        this.subscriptionId = subscriptionId;
        this.reasonUri = reasonUri;
        this.reason = reason;
    }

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
        return GatewayMessageType.SUBSCRIPTION_CANCELLED;
    }
}
