/*
 * LEAVE request that asks for a peer to be removed from a destination. It has the same shape as
 * JoinRequest but only a constructor, so the destination is always given as a raw string.
 */
package com.ixrevel.gateway.messages.global;

import com.ixrevel.gateway.messages.GatewayMessageType;
import com.ixrevel.gateway.messages.GatewayPeerMessage;
import com.ixrevel.gateway.messages.GatewayRequestResponse;

public class LeaveRequest implements GatewayRequestResponse, GatewayPeerMessage {
    private final String requestId;
    private final String peerId;
    private final String destination;

    public LeaveRequest(final String requestId, final String peerId, final String destination) {
        this.requestId = requestId;
        this.peerId = peerId;
        this.destination = destination;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    @Override
    public String getPeerId() {
        return peerId;
    }

    public String getDestination() {
        return destination;
    }

    @Override
    public GatewayMessageType getMessageType() {
        // Fixed per class, so a receiver tells leave from join by the type and not by the fields.
        return GatewayMessageType.LEAVE;
    }
}
