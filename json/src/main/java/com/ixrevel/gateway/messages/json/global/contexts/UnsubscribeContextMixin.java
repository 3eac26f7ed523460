/*
 * Supplies JSON names for UnsubscribeContext, a message with peer, request and context IDs, for
 * Jackson to read and write.
 */
package com.ixrevel.gateway.messages.json.global.contexts;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrevel.gateway.messages.global.contexts.UnsubscribeContext;
import com.ixrevel.gateway.messages.json.GatewayMessageMixin;

/**
 * Jackson mixin for UnsubscribeContext. It maps the three IDs to snake_case JSON names, and
 * getContextId only delegates.
 */
public abstract class UnsubscribeContextMixin extends UnsubscribeContext implements GatewayMessageMixin {
    /**
     * Jackson ties this creator to the UnsubscribeContext constructor with three String
     * parameters, so the order must follow super, and a field absent from the JSON is passed as
     * null rather than rejected.
     */
    @JsonCreator
    public UnsubscribeContextMixin(@JsonProperty("peer_id") final String peerId,
                                         @JsonProperty("request_id") final String requestId,
                                         @JsonProperty("context_id") String contextId) {
        super(peerId, requestId, contextId);
    }

    @JsonProperty("request_id")
    public abstract String getRequestId();

    @JsonProperty("peer_id")
    public abstract String getPeerId();

    @JsonProperty("context_id")
    @Override
    public String getContextId() {
        return super.getContextId();
    }
}
