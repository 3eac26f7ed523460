/*
 * Supplies JSON names for SubscribedContext so Jackson can build it from three IDs and a data map.
 */
package com.ixrevel.gateway.messages.json.global.contexts;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrevel.gateway.messages.global.contexts.SubscribedContext;
import com.ixrevel.gateway.messages.json.GatewayMessageMixin;

import java.util.Map;

/**
 * Jackson mixin for SubscribedContext. It maps the IDs to snake_case names, and data is read only
 * through the constructor.
 */
public abstract class SubscribedContextMixin extends SubscribedContext implements GatewayMessageMixin {

    /**
     * Unlike the other context mixins, requestId comes before peerId here, matching this
     * superclass's constructor. JSON property order does not matter, but this parameter order
     * does. data is read as an untyped map of nested JSON values.
     */
    @JsonCreator
    public SubscribedContextMixin(@JsonProperty("request_id") final String requestId,
                                        @JsonProperty("peer_id") final String peerId,
                                        @JsonProperty("context_id") String contextId,
                                        @JsonProperty("data") Map<String, Object> data) {
        super(requestId, peerId, contextId, data);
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
