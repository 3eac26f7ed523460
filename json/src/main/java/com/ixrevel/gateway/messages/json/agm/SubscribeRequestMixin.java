/*
 * Maps SubscribeRequest to JSON with the seven keys of a call request: request_id, peer_id,
 * server_id and method_id, positional arguments, keyword arguments_kv and context. Reading binds
 * JSON keys by name to the creator parameters, which are then passed on in SubscribeRequest's
 * constructor order; writing uses the annotated getters under the same names.
 */
package com.ixrevel.gateway.messages.json.agm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrevel.gateway.messages.agm.SubscribeRequest;
import com.ixrevel.gateway.messages.json.GatewayMessageMixin;

import java.util.List;
import java.util.Map;

public abstract class SubscribeRequestMixin extends SubscribeRequest implements GatewayMessageMixin {
    /**
     * Same keys and parameter order as CallRequestMixin, with SubscribeRequest as the target.
     */
    @JsonCreator
    public SubscribeRequestMixin(@JsonProperty("request_id") String requestId,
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
     * arguments and arguments_kv may both be present; nothing here checks that only one is given
     * or that either is non-empty.
     */
    @Override
    @JsonProperty("arguments")
    public abstract List<Object> getArguments();

    /**
     * ALWAYS by default, so arguments_kv is emitted as null rather than dropped when absent.
     */
    @Override
    @JsonProperty("arguments_kv")
    @JsonInclude()
    public abstract Map<String, Object> getArgumentsKv();

    /**
     * context has no inclusion override, so unlike arguments_kv a null context may be omitted if
     * the mapper excludes nulls.
     */
    @Override
    @JsonProperty("context")
    public abstract Map<String, Object> getContext();
}
