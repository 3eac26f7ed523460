package com.ixrevel.gateway.messages;

/**
 * A request, or the response to one; both carry the same request id.
 */
public interface GatewayRequestResponse extends GatewayMessage {
    String getRequestId();

    /**
     * Base of the message builders; it holds the request id the built message will carry.
     */
    abstract class Builder<B extends Builder<B>> {
        protected final String requestId;

        protected Builder(String requestId) {
            this.requestId = requestId;
        }
    }
}
