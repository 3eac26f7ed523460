/*
 * Holds a RESULT response in final fields: a request id and a peer id paired with a result map.
 * The constructor stores the map reference as given.
 */
package com.ixrevel.gateway.messages.agm;

import com.ixrevel.gateway.messages.GatewayMessageType;
import com.ixrevel.gateway.messages.GatewayPeerMessage;
import com.ixrevel.gateway.messages.GatewayRequestResponse;

import java.util.Map;

public class ResultResponse implements GatewayRequestResponse, GatewayPeerMessage {
    private final String requestId;
    private final String peerId;
    private final Map<String, Object> result;

    public ResultResponse(String requestId, String peerId, Map<String, Object> result) {
        this.requestId = requestId;
        this.peerId = peerId;
        this.result = result;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    @Override
    public String getPeerId() {
        return peerId;
    }

    /**
     * The map is returned as stored, not copied, so it can be null and is shared with whoever
     * built the message.
     */
    public Map<String, Object> getResult() {
        return result;
    }

    @Override
    public GatewayMessageType getMessageType() {
        return GatewayMessageType.RESULT;
    }
}
