/*
 * Maps Invoke to JSON with the same argument layout as CallRequestMixin, but keyed by
 * invocation_id and caller_id where a call request has request_id and server_id. Reading goes
 * through the creator constructor and writing through the annotated getters, and both use
 * identical key names so a written Invoke reads back into the same fields.
 */
package com.ixrevel.gateway.messages.json.agm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrevel.gateway.messages.agm.Invoke;
import com.ixrevel.gateway.messages.json.GatewayMessageMixin;

import java.util.List;
import java.util.Map;

public abstract class InvokeMixin extends Invoke implements GatewayMessageMixin {
    /**
     * The seven parameter types must match Invoke's constructor exactly for Jackson to attach this
     * creator to it.
     */
    @JsonCreator
    public InvokeMixin(@JsonProperty("invocation_id") String invocationId,
                       @JsonProperty("peer_id") String peerId,
                       @JsonProperty("caller_id") String callerId,
                       @JsonProperty("method_id") String methodId,
                       @JsonProperty("arguments") List<Object> arguments,
                       @JsonProperty("arguments_kv") Map<String, Object> argumentsKv,
                       @JsonProperty("context") Map<String, Object> context) {
        super(invocationId, peerId, callerId, methodId, arguments, argumentsKv, context);
    }

    @Override
    @JsonProperty("invocation_id")
    public abstract String getInvocationId();

    @Override
    @JsonProperty("peer_id")
    public abstract String getPeerId();

    @Override
    @JsonProperty("caller_id")
    public abstract String getCallerId();

    @Override
    @JsonProperty("method_id")
    public abstract String getMethodId();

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
