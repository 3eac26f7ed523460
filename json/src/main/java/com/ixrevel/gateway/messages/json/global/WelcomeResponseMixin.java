/*
 * Maps the five snake_case keys of a WelcomeResponse onto its constructor and getters, so the
 * reply is read and written with the same names. Two fields hold nested values: available_domains
 * is a list of AvailableDomain objects, and options is a WelcomeOptions object. Jackson reads and
 * writes each of them with whatever mapping is set for that type.
 */
package com.ixrevel.gateway.messages.json.global;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrevel.gateway.messages.global.AvailableDomain;
import com.ixrevel.gateway.messages.global.WelcomeOptions;
import com.ixrevel.gateway.messages.global.WelcomeResponse;
import com.ixrevel.gateway.messages.json.GatewayMessageMixin;

import java.util.List;
import java.util.Map;

public abstract class WelcomeResponseMixin extends WelcomeResponse implements GatewayMessageMixin
{
    /**
     * Any key absent from the payload reaches the parent constructor as null. For example, a reply
     * with no options object passes options as null.
     */
    @JsonCreator
    public WelcomeResponseMixin(
            @JsonProperty("request_id") final String requestId,
            @JsonProperty("peer_id") final String peerId,
            @JsonProperty("available_domains") List<AvailableDomain> availableDomains,
            @JsonProperty("resolved_identity") final Map<String, Object> resolvedIdentity,
            @JsonProperty("options") final WelcomeOptions options) {
        super(requestId, peerId, availableDomains, resolvedIdentity, options);
    }

    @JsonProperty("request_id")
    public abstract String getRequestId();

    @JsonProperty("peer_id")
    public abstract String getPeerId();

    @JsonProperty("available_domains")
    public abstract List<AvailableDomain> getAvailableDomains();

    /**
     * resolved_identity is an open JSON object, kept as a map of string keys to arbitrary values.
     */
    @JsonProperty("resolved_identity")
    public abstract Map<String, Object> getResolvedIdentity();

    @JsonProperty("options")
    public abstract WelcomeOptions getOptions();
}
