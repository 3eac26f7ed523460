/*
 * Jackson mixin for ResultResponse: the creator builds it from request_id, peer_id and result, and
 * the getters write those same names.
 */
package com.ixrevel.gateway.messages.json.agm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrevel.gateway.messages.agm.ResultResponse;
import com.ixrevel.gateway.messages.json.GatewayMessageMixin;

import java.util.Map;

/**
 * Maps ResultResponse. result is a single map and the only field forced into output.
 */
public abstract class ResultResponseMixin extends ResultResponse implements GatewayMessageMixin {
    @JsonCreator
    public ResultResponseMixin(@JsonProperty("request_id") String requestId,
                               @JsonProperty("peer_id") String peerId,
                               @JsonProperty("result") Map<String, Object> result) {
        super(requestId, peerId, result);
    }

    @Override
    @JsonProperty("request_id")
    public abstract String getRequestId();

    @Override
    @JsonProperty("peer_id")
    public abstract String getPeerId();

    @Override
    @JsonProperty("result")
    @JsonInclude()
    public abstract Map<String, Object> getResult();
}
