/*
 * Binds the AddInterest message to snake_case JSON for Jackson by naming each constructor argument
 * for reading and each getter for writing, so both directions use the same field names. The class
 * is abstract and is never built itself; it only carries annotations for AddInterest.
 */
package com.ixrevel.gateway.messages.json.agm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrevel.gateway.messages.agm.AddInterest;
import com.ixrevel.gateway.messages.json.GatewayMessageMixin;

import java.util.List;
import java.util.Map;

public abstract class AddInterestMixin extends AddInterest implements GatewayMessageMixin {
    /**
     * Jackson matches a mix-in constructor to the target's constructor by parameter types and
     * order, so this list must stay aligned with AddInterest's seven-argument constructor. A field
     * missing from the JSON arrives as null.
     */
    @JsonCreator
    public AddInterestMixin(@JsonProperty("subscription_id") String subscriptionId,
                            @JsonProperty("peer_id") String peerId,
                            @JsonProperty("method_id") String methodId,
                            @JsonProperty("caller_id") String callerId,
                            @JsonProperty("arguments") List<Object> args,
                            @JsonProperty("arguments_kv") Map<String, Object> argsKv,
                            @JsonProperty("context") Map<String, Object> context) {
        super(subscriptionId, peerId, methodId, callerId, args, argsKv, context);
    }

    @Override
    @JsonProperty("subscription_id")
    public abstract String getSubscriptionId();

    @Override
    @JsonProperty("peer_id")
    public abstract String getPeerId();

    @Override
    @JsonProperty("method_id")
    public abstract String getMethodId();

    @Override
    @JsonProperty("caller_id")
    public abstract String getCallerId();

    @Override
    @JsonProperty("arguments")
    public abstract List<Object> getArguments();

    @Override
    @JsonProperty("arguments_kv")
    @JsonInclude()
    public abstract Map<String, Object> getArgumentsKv();

    @Override
    @JsonProperty("context")
    public abstract Map<String, Object> getContext();
}
