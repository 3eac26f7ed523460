/*
 * Jackson mixin that tells the mapper how to read and write ErrorResponse. Jackson copies a
 * mixin's annotations onto its target type, so the annotated constructor and getters give
 * ErrorResponse snake_case JSON keys without touching that class. The mixin is never instantiated
 * itself.
 */
package com.ixrevel.gateway.messages.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrevel.gateway.messages.ErrorResponse;

import java.util.Map;

public abstract class ErrorResponseMixin extends ErrorResponse implements GatewayMessageMixin {

    /**
     * Jackson builds ErrorResponse through this constructor, matching each parameter to its JSON
     * key; the domain key comes from GatewayMessageMixin's getter.
     */
    @JsonCreator
    public ErrorResponseMixin(@JsonProperty("request_id") String requestId,
                              @JsonProperty("peer_id") String peerId,
                              @JsonProperty("reason_uri") String reasonUri,
                              @JsonProperty("reason") String reason,
                              @JsonProperty("context") Map<String, Object> context,
                              @JsonProperty("domain") String domain) {
        super(requestId, peerId, reasonUri, reason, context, domain);
    }

    @JsonProperty("request_id")
    public abstract String getRequestId();

    @JsonProperty("peer_id")
    public abstract String getPeerId();

    @JsonProperty("reason_uri")
    public abstract String getReasonUri();

    @JsonProperty("reason")
    public abstract String getReason();

    /**
     * The context is an open map, so any JSON object nested under it binds as generic values.
     */
    @JsonProperty("context")
    public abstract Map<String, Object> getContext();
}
