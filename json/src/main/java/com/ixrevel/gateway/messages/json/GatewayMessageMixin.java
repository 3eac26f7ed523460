/*
 * Shared mixin for every gateway message: it hides the message-type enum from JSON and emits
 * "type" and "domain", the two fields the deserializer reads back.
 */
package com.ixrevel.gateway.messages.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrevel.gateway.messages.GatewayMessage;
import com.ixrevel.gateway.messages.GatewayMessageType;

public interface GatewayMessageMixin extends GatewayMessage {

    @JsonIgnore
    GatewayMessageType getMessageType();

    @JsonProperty("type")
    String getType();

    @JsonProperty("domain")
    String getDomain();
}
