/*
 * Maps CallRequest to snake_case JSON: the creator constructor builds an instance from the seven
 * keys on reading, and the annotated abstract getters name the same keys on writing. The getter
 * overrides carry only annotations; Jackson matches them to CallRequest's own getters by name and
 * signature, so renaming one here detaches its key.
 */
package com.ixrevel.gateway.messages.json.agm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrevel.gateway.messages.agm.CallRequest;
import com.ixrevel.gateway.messages.json.GatewayMessageMixin;

import java.util.List;
import java.util.Map;

public abstract class CallRequestMixin extends CallRequest implements GatewayMessageMixin {
    /**
     * These creator keys must match the getter keys below, or a written CallRequest would not read
     * back into the same fields.
     */
    @JsonCreator
    public CallRequestMixin(@JsonProperty("request_id") String requestId,
                            @JsonProperty("peer_id") String peerId,
                            @JsonProperty("server_id") String serverId,
                            @JsonProperty("method_id") String methodId,
                            @JsonProperty("arguments") List<Object> args,
                            @JsonProperty("arguments_kv") Map<String, Object> argsKv,
                            @JsonProperty("context") Map<String, Object> context) {
        super(requestId, peerId, serverId, methodId, args, argsKv, context);
    }

    @Override
    @JsonProperty("request_id")
    public abstract String getRequestId();

    @Override
    @JsonProperty("peer_id")
    public abstract String getPeerId();

    @Override
    @JsonProperty("server_id")
    public abstract String getServerId();

    @Override
    @JsonProperty("method_id")
    public abstract String getMethodId();

    /**
     * arguments is read as a list of untyped values, so JSON objects inside it arrive as maps and
     * numbers in whichever numeric type Jackson picks for them.
     */
    @Override
    @JsonProperty("arguments")
    public abstract List<Object> getArguments();

    /**
     * ALWAYS by default: the key stays in the output even when its value is null.
     */
    @Override
    @JsonProperty("arguments_kv")
    @JsonInclude()
    public abstract Map<String, Object> getArgumentsKv();

    /**
     * Unlike arguments_kv, context has no inclusion override, so whether a null context is written
     * depends on the mapper's default inclusion.
     */
    @Override
    @JsonProperty("context")
    public abstract Map<String, Object> getContext();
}
