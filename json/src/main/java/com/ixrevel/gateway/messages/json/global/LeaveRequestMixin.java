/*
 * Maps request_id, peer_id and domain to a LeaveRequest when reading. On write, only request_id
 * and peer_id are given snake_case names, as domain has no getter declared here.
 */
package com.ixrevel.gateway.messages.json.global;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrevel.gateway.messages.global.LeaveRequest;
import com.ixrevel.gateway.messages.json.GatewayMessageMixin;

public abstract class LeaveRequestMixin extends LeaveRequest implements GatewayMessageMixin
{
    @JsonCreator
    public LeaveRequestMixin(
        @JsonProperty("request_id") final String requestId,
        @JsonProperty("peer_id") final String peerId,
        @JsonProperty("domain") final String domain)
    {
        super(requestId, peerId, domain);
    }

    /**
     * The abstract getters exist only to attach key names; as an abstract class, this type is
     * never instantiated itself.
     */
    @JsonProperty("request_id")
    public abstract String getRequestId();

    @JsonProperty("peer_id")
    public abstract String getPeerId();
}
