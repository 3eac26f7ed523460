/*
 * Holds a SUBSCRIBED response in final fields: a request id and a peer id, as its interfaces
 * require, plus a subscription id. All three are fixed at construction.
 */
package com.ixrevel.gateway.messages.agm;

import com.ixrevel.gateway.messages.GatewayMessageType;
import com.ixrevel.gateway.messages.GatewayPeerMessage;
import com.ixrevel.gateway.messages.GatewayRequestResponse;

public class SubscribedResponse implements GatewayRequestResponse, GatewayPeerMessage {
    private final String requestId;
    private final String peerId;
    private final String subscriptionId;

    /**
     * All three parameters are Strings, so swapping requestId and subscriptionId compiles without
     * complaint, and nothing here checks for null.
     */
    public SubscribedResponse(String requestId, String peerId, String subscriptionId) {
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
        return GatewayMessageType.SUBSCRIBED;
    }
}
