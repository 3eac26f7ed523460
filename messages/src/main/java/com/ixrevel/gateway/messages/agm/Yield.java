/*
 * Holds a YIELD message in final fields: an invocation id, a peer id and a result map, each set
 * once by the constructor and read back unchanged.
 */
package com.ixrevel.gateway.messages.agm;

import com.ixrevel.gateway.messages.GatewayMessageType;
import com.ixrevel.gateway.messages.GatewayPeerMessage;

import java.util.Map;

/**
 * Carries an invocationId, as Invoke does, plus a result map.
 */
public class Yield implements GatewayPeerMessage {
    private final String invocationId;
    private final String peerId;
    private final Map<String, Object> result;

    public Yield(String invocationId, String peerId, Map<String, Object> result) {
        this.invocationId = invocationId;
        this.peerId = peerId;
        this.result = result;
    }

    public String getInvocationId() {
        return invocationId;
    }

    public String getPeerId() {
        return peerId;
    }

    /**
     * Returns the map that was passed in, not a copy, so it can be null and edits made through it
     * change this message.
     */
    public Map<String, Object> getResult() {
        return result;
    }

    @Override
    public GatewayMessageType getMessageType() {
        return GatewayMessageType.YIELD;
    }
}
