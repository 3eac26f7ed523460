/*
 * Holds the failure reply's fields exactly as passed to the constructor and exposes them through
 * getters. Its message type is fixed to ERROR, while its domain is the stored string rather than
 * the default from GatewayMessage.
 */
package com.ixrevel.gateway.messages;

import java.util.Map;

/**
 * Failure reply to a request of any domain, so the domain is carried rather than derived.
 */
public class ErrorResponse implements GatewayRequestResponse, GatewayPeerMessage {
    private final String requestId;
    private final String peerId;
    private final String reasonUri;
    private final String reason;
    private final Map<String, Object> context;
    private final String domain;

    /**
     * No argument is checked or copied; context may be null, as the test's built error shows.
     */
    public ErrorResponse(String requestId, String peerId, String reasonUri, String reason, Map<String, Object> context, String domain) {
        this.requestId = requestId;
        this.peerId = peerId;
        this.reasonUri = reasonUri;
        this.reason = reason;
        this.context = context;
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

    public String getReasonUri() {
        return reasonUri;
    }

    public String getReason() {
        return reason;
    }

    public Map<String, Object> getContext() {
        return context;
    }

    /**
     * Must override the default: ERROR lists every Domain, so the inherited getDomain would reach
     * getSingleDomainName and throw.
     */
    @Override
    public String getDomain() {
        return domain;
    }

    @Override
    public GatewayMessageType getMessageType() {
        return GatewayMessageType.ERROR;
    }
}
