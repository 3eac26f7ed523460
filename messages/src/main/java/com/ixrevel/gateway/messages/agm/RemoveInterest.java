/*
 * Holds a REMOVE_INTEREST message in final fields: peer, method, subscription and caller ids, plus
 * a reason URI and reason text. Unlike the other messages here, it overrides getDomain and derives
 * the domain from its message type rather than from any field.
 */
package com.ixrevel.gateway.messages.agm;

import com.ixrevel.gateway.messages.GatewayMessageType;
import com.ixrevel.gateway.messages.GatewayPeerMessage;

public class RemoveInterest implements GatewayPeerMessage {
    private final String peerId;
    private final String methodId;
    private final String subscriptionId;
    private final String callerId;
    private final String reasonUri;
    private final String reason;

    /**
     * The order here is peerId, methodId, subscriptionId, callerId, which differs from
     * AddInterest. All six are Strings, so a mix-up compiles unnoticed.
     */
    public RemoveInterest(String peerId, String methodId, String subscriptionId, String callerId, String reasonUri, String reason) {
        this.peerId = peerId;
        this.methodId = methodId;
        this.subscriptionId = subscriptionId;
        this.callerId = callerId;
        this.reasonUri = reasonUri;
        this.reason = reason;
    }

    @Override
    public String getPeerId() {
        return peerId;
    }

    public String getMethodId() {
        return methodId;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public String getCallerId() {
        return callerId;
    }

    public String getReasonUri() {
        return reasonUri;
    }

    public String getReason() {
        return reason;
    }

    /**
     * The result depends only on the REMOVE_INTEREST constant, so every instance reports the same
     * domain.
     */
    @Override
    public String getDomain() {
        return getMessageType().getSingleDomainName();
    }

    @Override
    public GatewayMessageType getMessageType() {
        return GatewayMessageType.REMOVE_INTEREST;
    }
}
