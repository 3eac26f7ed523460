/*
 * Carries an authentication challenge answering a request: the request id links it back to that
 * request, and the message type is always AUTHENTICATION_CHALLENGE.
 */
package com.ixrevel.gateway.messages.global;

import com.ixrevel.gateway.messages.GatewayMessageType;
import com.ixrevel.gateway.messages.GatewayRequestResponse;

import java.util.Map;

public class AuthenticationChallenge implements GatewayRequestResponse {
    private final String requestId;
    /**
     * Kept by reference without copying, so later changes the caller makes to the map show through
     * getAuthentication.
     */
    private final Map<String, Object> authentication;

    public AuthenticationChallenge(String requestId, Map<String, Object> authentication) {
        this.requestId = requestId;
        this.authentication = authentication;
    }

    public Map<String, Object> getAuthentication() {
        return authentication;
    }

    @Override
    public GatewayMessageType getMessageType() {
        return GatewayMessageType.AUTHENTICATION_CHALLENGE;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }
}
