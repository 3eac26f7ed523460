/*
 * Bus publish message holding the publisher peer, topic, routing key, an optional target identity
 * map and a payload of any type; TOPIC_PUBLISH supplies its wire type publish and domain bus.
 */
package com.ixrevel.gateway.messages.bus;

import com.ixrevel.gateway.messages.GatewayMessageType;
import com.ixrevel.gateway.messages.GatewayPeerMessage;

import java.util.Map;

/**
 * A message carrying data to publish on a topic under a routing key.
 */
public class Publish implements GatewayPeerMessage {
    private String peerId;
    private String topic;
    private String routingKey;
    private Map<String, Object> targetIdentity;
    /**
     * Typed Object rather than a map, so the payload may be any JSON value.
     */
    private Object data;

    public Publish(String peerId, String topic, String routingKey, Map<String, Object> targetIdentity, Object data) {
        this.peerId = peerId;
        this.topic = topic;
        this.routingKey = routingKey;
        this.targetIdentity = targetIdentity;
        this.data = data;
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

    public Map<String, Object> getTargetIdentity() {
        return targetIdentity;
    }

    public Object getData() {
        return data;
    }

    @Override
    public GatewayMessageType getMessageType() {
        // Wire type publish is shared with agm and metrics, so the domain bus is what tells this
        // class apart.
        return GatewayMessageType.TOPIC_PUBLISH;
    }
}
