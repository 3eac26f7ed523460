/*
 * Holds an INVOKE message in final fields, keyed by invocationId. It names a caller and a method
 * and carries positional and named arguments plus a context map. The constructor stores each
 * reference as given, and the getters return it.
 */
package com.ixrevel.gateway.messages.agm;

import com.ixrevel.gateway.messages.GatewayMessageType;
import com.ixrevel.gateway.messages.GatewayPeerMessage;

import java.util.List;
import java.util.Map;

/**
 * Carries the same caller, method, argument and context fields as AddInterest, but identified by
 * invocationId; Yield also carries an invocationId.
 */
public class Invoke implements GatewayPeerMessage {
    private final String invocationId;
    private final String peerId;
    private final String callerId;
    private final String methodId;
    private final List<Object> arguments;
    private final Map<String, Object> argumentsKv;
    private final Map<String, Object> context;

    /**
     * The order here is invocationId, peerId, callerId, methodId. AddInterest takes methodId
     * before callerId, so code copying arguments between the two constructors must swap them.
     */
    public Invoke(String invocationId, String peerId, String callerId, String methodId, List<Object> arguments, Map<String, Object> argumentsKv, Map<String, Object> context) {
        this.invocationId = invocationId;
        this.peerId = peerId;
        this.callerId = callerId;
        this.methodId = methodId;
        this.arguments = arguments;
        this.argumentsKv = argumentsKv;
        this.context = context;
    }

    public String getInvocationId() {
        return invocationId;
    }

    public String getPeerId() {
        return peerId;
    }

    public String getCallerId() {
        return callerId;
    }

    public String getMethodId() {
        return methodId;
    }

    /**
     * Returns the constructor's own list, not a copy, so changing it changes this message.
     */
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
        return GatewayMessageType.INVOKE;
    }
}
