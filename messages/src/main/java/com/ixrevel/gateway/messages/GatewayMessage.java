package com.ixrevel.gateway.messages;

/**
 * Every gateway message. The wire "type" and "domain" are derived from the message type unless a
 * message overrides them.
 */
public interface GatewayMessage {
    GatewayMessageType getMessageType();

    default String getType() {
        return getMessageType().getType();
    }

    default String getDomain() {
        return getMessageType().getSingleDomainName();
    }
}
