/*
 * Maps the snake_case JSON keys request_id, peer_id and methods onto an UnregisterRequest. The
 * constructor names the keys read in, and the getters name the keys written out.
 */
package com.ixrevel.gateway.messages.json.agm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrevel.gateway.messages.agm.UnregisterRequest;
import com.ixrevel.gateway.messages.json.GatewayMessageMixin;

import java.util.List;

public abstract class UnregisterRequestMixin extends UnregisterRequest implements GatewayMessageMixin
{
    /**
     * Jackson builds the request through this constructor. It fills each argument from the key
     * named on that parameter.
     */
    @JsonCreator
    public UnregisterRequestMixin(
        @JsonProperty("request_id") final String requestId,
        @JsonProperty("peer_id") final String peerId,
        @JsonProperty("methods") final List<String> methods)
    {
        super(requestId, peerId, methods);
    }

    @JsonProperty("request_id")
    public abstract String getRequestId();

    @JsonProperty("peer_id")
    public abstract String getPeerId();

    /**
     * methods is read and written as a JSON array of strings.
     */
    @JsonProperty("methods")
    public abstract List<String> getMethods();
}
