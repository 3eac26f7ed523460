/*
 * Holds an ADD_INTEREST message in final fields: subscription, peer, method and caller ids, the
 * call's arguments by position and by name, and a context map. The constructor sets all seven
 * values once, with no checks or defaults, and the getters return them unchanged.
 */
package com.ixrevel.gateway.messages.agm;

import com.ixrevel.gateway.messages.GatewayMessageType;
import com.ixrevel.gateway.messages.GatewayPeerMessage;

import java.util.List;
import java.util.Map;

public class AddInterest implements GatewayPeerMessage {

    private final String subscriptionId;
    private final String peerId;
    private final String methodId;
    private final String callerId;
    /**
     * Positional and named arguments sit side by side, and the class does not reconcile them, so
     * either can be null or both can be filled.
     */
    private final List<Object> arguments;
    private final Map<String, Object> argumentsKv;
    private final Map<String, Object> context;

    /**
     * Lists and maps are stored by reference, so later changes the caller makes to them show
     * through the getters.
     */
    public AddInterest(String subscriptionId, String peerId, String methodId, String callerId, List<Object> arguments, Map<String, Object> argumentsKv, Map<String, Object> context) {
        this.subscriptionId = subscriptionId;
        this.peerId = peerId;
        this.methodId = methodId;
        this.callerId = callerId;
        this.arguments = arguments;
        this.argumentsKv = argumentsKv;
        this.context = context;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public String getPeerId() {
        return peerId;
    }

    public String getMethodId() {
        return methodId;
    }

    public String getCallerId() {
        return callerId;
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
        return GatewayMessageType.ADD_INTEREST;
    }
}
