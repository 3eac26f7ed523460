/*
 * Supplies JSON names for CreateContext so Jackson can read a message that carries an arbitrary
 * data map and a lifetime string.
 */
package com.ixrevel.gateway.messages.json.global.contexts;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrevel.gateway.messages.global.contexts.CreateContext;
import com.ixrevel.gateway.messages.json.GatewayMessageMixin;

import java.util.Map;

/**
 * Jackson mixin for CreateContext. Only request_id and peer_id getters are annotated here, while
 * name, data and lifetime are read through the constructor.
 */
public abstract class CreateContextMixin extends CreateContext implements GatewayMessageMixin {
    /**
     * data binds any JSON object as Map<String, Object>, with nested objects and arrays becoming
     * Jackson's default maps, lists, numbers and strings, and lifetime stays a raw string here.
     * peerId comes before requestId to match the superclass constructor.
     */
    @JsonCreator
    public CreateContextMixin(@JsonProperty("peer_id") final String peerId,
                                        @JsonProperty("request_id") final String requestId,
                                        @JsonProperty("name") String name,
                                        @JsonProperty("data") Map<String, Object> data,
                                        @JsonProperty("lifetime") String lifetime) {
        super(peerId, requestId, name, data, lifetime);
    }

    @JsonProperty("request_id")
    public abstract String getRequestId();

    @JsonProperty("peer_id")
    public abstract String getPeerId();
}
