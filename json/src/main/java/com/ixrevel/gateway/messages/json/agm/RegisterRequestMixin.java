/*
 * Binds RegisterRequest to JSON for Jackson, naming request_id, peer_id and methods for both
 * reading and writing.
 */
package com.ixrevel.gateway.messages.json.agm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrevel.gateway.messages.agm.Method;
import com.ixrevel.gateway.messages.agm.RegisterRequest;
import com.ixrevel.gateway.messages.json.GatewayMessageMixin;

import java.util.List;

public abstract class RegisterRequestMixin extends RegisterRequest implements GatewayMessageMixin {
    /**
     * This constructor must mirror RegisterRequest's constructor signature. Each element of
     * methods is read as a Method using whatever Jackson mapping applies to that type.
     */
    @JsonCreator
    public RegisterRequestMixin(@JsonProperty("request_id") String requestId,
                                @JsonProperty("peer_id") String peerId,
                                @JsonProperty("methods") List<Method> methods) {
        super(requestId, peerId, methods);
    }

    @JsonProperty("request_id")
    public abstract String getRequestId();

    @JsonProperty("peer_id")
    public abstract String getPeerId();

    @JsonProperty("methods")
    public abstract List<Method> getMethods();
}
