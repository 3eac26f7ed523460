/*
 * Holds a DROP_SUBSCRIPTION message in final fields: the peer and subscription ids, plus an
 * optional reason given both as a URI and as text. The constructor sets the values and the getters
 * read them back.
 */
package com.ixrevel.gateway.messages.agm;

import com.ixrevel.gateway.messages.GatewayMessageType;
import com.ixrevel.gateway.messages.GatewayPeerMessage;

/**
 * Same fields as SubscriptionCancelled; only getMessageType tells the two apart.
 */
public class DropSubscription implements GatewayPeerMessage {
    private final String peerId;
    private final String subscriptionId;
    private final String reasonUri;
    private final String reason;

    /**
     * Here peerId comes before subscriptionId, the reverse of Accepted and AddInterest, so callers
     * that build several kinds of message must watch the order.
     */
    public DropSubscription(String peerId, String subscriptionId, String reasonUri, String reason) {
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
        return GatewayMessageType.DROP_SUBSCRIPTION;
    }
}
