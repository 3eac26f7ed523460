/*
 * Opening HELLO request that carries a request id with identity and authentication maps. It does
 * not implement the peer-message interface, so it has no peer id. It takes its domain from its
 * message type.
 */
package com.ixrevel.gateway.messages.global;

import com.ixrevel.gateway.messages.GatewayMessageType;
import com.ixrevel.gateway.messages.GatewayRequestResponse;

import java.util.Map;

public class HelloRequest implements GatewayRequestResponse {
    private final String requestId;
    private final Map<String, Object> identity;
    private final Map<String, Object> authentication;

    public HelloRequest(final String requestId,
                        final Map<String, Object> identity,
                        final Map<String, Object> authentication) {
        this.requestId = requestId;
        // Both maps are stored by reference and are not checked for null.
        this.identity = identity;
        this.authentication = authentication;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    public Map<String, Object> getIdentity() {
        return identity;
    }

    public Map<String, Object> getAuthentication() {
        return authentication;
    }

    /**
     * Derived from the message type rather than stored, so every HelloRequest reports the same
     * single domain name that HELLO defines.
     */
    @Override
    public String getDomain() {
        return getMessageType().getSingleDomainName();
    }

    @Override
    public GatewayMessageType getMessageType() {
        return GatewayMessageType.HELLO;
    }
}
