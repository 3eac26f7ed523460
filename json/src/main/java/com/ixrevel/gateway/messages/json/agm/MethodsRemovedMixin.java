/*
 * Maps MethodsRemoved to JSON with peer_id, server_id and a methods list, reading through the
 * creator constructor and writing through the annotated getters.
 */
package com.ixrevel.gateway.messages.json.agm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrevel.gateway.messages.agm.MethodsRemoved;
import com.ixrevel.gateway.messages.json.GatewayMessageMixin;

import java.util.List;

public abstract class MethodsRemovedMixin extends MethodsRemoved implements GatewayMessageMixin {
    /**
     * Because methods is typed List<String>, an element that is a JSON object rather than a string
     * cannot be bound here and reading fails.
     */
    @JsonCreator
    public MethodsRemovedMixin(@JsonProperty("peer_id") String peerId,
                               @JsonProperty("server_id") String serverId,
                               @JsonProperty("methods") List<String> methods) {
        super(peerId, serverId, methods);
    }

    @Override
    @JsonProperty("peer_id")
    public abstract String getPeerId();

    @Override
    @JsonProperty("server_id")
    public abstract String getServerId();

    /**
     * This uses the same methods key as MethodsAdded, but the elements here are Strings rather
     * than Method objects.
     */
    @Override
    @JsonProperty("methods")
    public abstract List<String> getMethods();
}
