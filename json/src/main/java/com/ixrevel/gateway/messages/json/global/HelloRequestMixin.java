/*
 * Binds request_id, identity and authentication to the HelloRequest constructor for reading. For
 * writing, only request_id gets an explicit name here.
 */
package com.ixrevel.gateway.messages.json.global;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrevel.gateway.messages.global.HelloRequest;
import com.ixrevel.gateway.messages.json.GatewayMessageMixin;

import java.util.Map;

public abstract class HelloRequestMixin extends HelloRequest implements GatewayMessageMixin
{
    /**
     * identity and authentication are each read as a JSON object into a map of string keys to
     * arbitrary values.
     */
    @JsonCreator
    public HelloRequestMixin(
        @JsonProperty("request_id") final String requestId,
        @JsonProperty("identity") final Map<String, Object> identity,
        @JsonProperty("authentication") final Map<String, Object> authentication)
    {
        super(requestId, identity, authentication);
    }

    @JsonProperty("request_id")
    public abstract String getRequestId();
}
