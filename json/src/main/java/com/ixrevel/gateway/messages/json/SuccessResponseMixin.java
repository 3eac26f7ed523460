/*
 * Jackson mixin for SuccessResponse: the annotated constructor lets Jackson build it from
 * request_id, peer_id and domain, and the getters emit the first two under snake_case keys.
 */
package com.ixrevel.gateway.messages.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrevel.gateway.messages.SuccessResponse;

public abstract class SuccessResponseMixin extends SuccessResponse implements GatewayMessageMixin {

    @JsonCreator
    public SuccessResponseMixin(@JsonProperty("request_id") String requestId,
                                @JsonProperty("peer_id") String peerId,
                                @JsonProperty("domain") String domain) {
        super(requestId, peerId, domain);
    }

    @JsonProperty("request_id")
    public abstract String getRequestId();

    @JsonProperty("peer_id")
    public abstract String getPeerId();
}
