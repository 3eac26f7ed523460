/*
 * Maps MethodsAdded to JSON, carrying peer_id, server_id and a methods list whose elements are
 * each read and written as Method objects.
 */
package com.ixrevel.gateway.messages.json.agm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrevel.gateway.messages.agm.Method;
import com.ixrevel.gateway.messages.agm.MethodsAdded;
import com.ixrevel.gateway.messages.json.GatewayMessageMixin;

import java.util.List;

public abstract class MethodsAddedMixin extends MethodsAdded implements GatewayMessageMixin {
    /**
     * The List<Method> parameter tells Jackson the element type, so each JSON object in methods is
     * built as a Method, using MethodMixin's creator if that mix-in is registered too.
     */
    @JsonCreator
    public MethodsAddedMixin(@JsonProperty("peer_id") String peerId,
                             @JsonProperty("server_id") String serverId,
                             @JsonProperty("methods") List<Method> methods) {
        super(peerId, serverId, methods);
    }

    @Override
    @JsonProperty("peer_id")
    public abstract String getPeerId();

    @Override
    @JsonProperty("server_id")
    public abstract String getServerId();

    /**
     * Each element is a full Method object, whereas MethodsRemoved carries its methods as plain
     * Strings.
     */
    @Override
    @JsonProperty("methods")
    public abstract List<Method> getMethods();

}
