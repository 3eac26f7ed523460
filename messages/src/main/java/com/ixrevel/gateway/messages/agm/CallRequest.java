/*
 * Holds a CALL request in final fields: the request id and peer id required by
 * GatewayRequestResponse and GatewayPeerMessage, a target server and method, positional and named
 * arguments, and a context map. The constructor stores each argument as given, and the getters
 * return it unchanged.
 */
package com.ixrevel.gateway.messages.agm;

import com.ixrevel.gateway.messages.GatewayMessageType;
import com.ixrevel.gateway.messages.GatewayPeerMessage;
import com.ixrevel.gateway.messages.GatewayRequestResponse;

import java.util.List;
import java.util.Map;

public class CallRequest implements GatewayRequestResponse, GatewayPeerMessage {
    private final String requestId;
    private final String peerId;
    private final String serverId;
    private final String methodId;
    private final List<Object> arguments;
    private final Map<String, Object> argumentsKv;
    private final Map<String, Object> context;

    /**
     * The parameter order is requestId, peerId, serverId, methodId. All four are Strings, so
     * swapping two still compiles and silently builds a wrong message.
     */
    public CallRequest(String requestId, String peerId, String serverId, String methodId, List<Object> arguments, Map<String, Object> argumentsKv, Map<String, Object> context) {
        this.requestId = requestId;
        this.peerId = peerId;
        this.serverId = serverId;
        this.methodId = methodId;
        this.arguments = arguments;
        this.argumentsKv = argumentsKv;
        this.context = context;
    }

    /**
     * Satisfies GatewayRequestResponse by returning whatever the constructor received, which can
     * be null.
     */
    @Override
    public String getRequestId() {
        return requestId;
    }

    @Override
    public String getPeerId() {
        return peerId;
    }

    public String getServerId() {
        return serverId;
    }

    public String getMethodId() {
        return methodId;
    }

    public List<Object> getArguments() {
        return arguments;
    }

    public Map<String, Object> getArgumentsKv() {
        return argumentsKv;
    }

    public Map<String, Object> getContext() {
        return context;
    }

    @Override
    public GatewayMessageType getMessageType() {
        return GatewayMessageType.CALL;
    }
}
