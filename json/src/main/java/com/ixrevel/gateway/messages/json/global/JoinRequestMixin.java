/*
 * Maps request_id, peer_id and domain to a JoinRequest on read. On write, only request_id and
 * peer_id get snake_case names here, since no domain getter is declared.
 */
package com.ixrevel.gateway.messages.json.global;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrevel.gateway.messages.global.JoinRequest;
import com.ixrevel.gateway.messages.json.GatewayMessageMixin;

public abstract class JoinRequestMixin extends JoinRequest implements GatewayMessageMixin
{
    @JsonCreator
    public JoinRequestMixin(
        @JsonProperty("request_id") final String requestId,
        @JsonProperty("peer_id") final String peerId,
        @JsonProperty("domain") final String domain)
    {
        super(requestId, peerId, domain);
    }

    /**
     * The abstract getters are declared only to carry the key names; the class is abstract, so it
     * is never instantiated itself.
     */
    @JsonProperty("request_id")
    public abstract String getRequestId();

    @JsonProperty("peer_id")
    public abstract String getPeerId();
}
