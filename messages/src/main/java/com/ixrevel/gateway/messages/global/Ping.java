/*
 * Stateless PING message whose domain comes from its message type.
 */
package com.ixrevel.gateway.messages.global;

import com.ixrevel.gateway.messages.GatewayMessage;
import com.ixrevel.gateway.messages.GatewayMessageType;

public class Ping implements GatewayMessage {
    @Override
    public GatewayMessageType getMessageType() {
        return GatewayMessageType.PING;
    }

    @Override
    public String getDomain() {
        // Holds no fields, so every Ping instance reports the same domain.
        return getMessageType().getSingleDomainName();
    }
}
