/*
 * Subscribe request that carries a request id and peer id plus the topic and routing key to
 * subscribe to, typed as TOPIC_SUBSCRIBE. Its fields are set only in the constructor and have no
 * setters.
 */
package com.ixrevel.gateway.messages.bus;

import com.ixrevel.gateway.messages.GatewayMessageType;
import com.ixrevel.gateway.messages.GatewayPeerMessage;
import com.ixrevel.gateway.messages.GatewayRequestResponse;

public class SubscribeRequest implements GatewayRequestResponse, GatewayPeerMessage {
    private String requestId;
    private String peerId;
    private String topic;
    private String routingKey;

    public SubscribeRequest(String requestId, String peerId, String topic, String routingKey) {
        this.requestId = requestId;
        this.peerId = peerId;
        this.topic = topic;
        this.routingKey = routingKey;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    @Override
    public String getPeerId() {
        return peerId;
    }

    public String getTopic() {
        return topic;
    }

    public String getRoutingKey() {
        return routingKey;
    }

    @Override
    public GatewayMessageType getMessageType() {
        // Constant for every instance, whatever topic or routing key it holds.
        return GatewayMessageType.TOPIC_SUBSCRIBE;
    }
}
