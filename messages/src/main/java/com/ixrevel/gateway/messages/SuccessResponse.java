package com.ixrevel.gateway.messages;

/**
 * Success reply to a request of any domain, so the domain is carried rather than derived.
 */
public class SuccessResponse implements GatewayRequestResponse, GatewayPeerMessage {
    private final String requestId;
    private final String peerId;
    private final String domain;

    public SuccessResponse(String requestId, String peerId, String domain) {
        this.requestId = requestId;
        this.peerId = peerId;
        this.domain = domain;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    @Override
    public String getPeerId() {
        return peerId;
    }

    @Override
    public String getDomain() {
        return domain;
    }

    @Override
    public GatewayMessageType getMessageType() {
        return GatewayMessageType.SUCCESS;
    }
}
