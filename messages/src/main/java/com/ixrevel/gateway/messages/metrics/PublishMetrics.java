/*
 * Immutable message that sends one peer's list of metric datapoints, tagged PUBLISH_METRICS; each
 * datapoint names its metric and has an epoch-millisecond timestamp.
 */
package com.ixrevel.gateway.messages.metrics;

import com.ixrevel.gateway.messages.GatewayMessageType;
import com.ixrevel.gateway.messages.GatewayPeerMessage;

import java.util.List;

/**
 * Fire-and-forget: carries no request id, and the gateway sends no answer.
 */
public class PublishMetrics implements GatewayPeerMessage {
    private final String peerId;
    /**
     * Held by reference; an empty or null list is stored as is, since nothing here rejects it.
     */
    private final List<MetricDatapoint> values;

    public PublishMetrics(String peerId, List<MetricDatapoint> values) {
        this.peerId = peerId;
        this.values = values;
    }

    @Override
    public String getPeerId() {
        return peerId;
    }

    public List<MetricDatapoint> getValues() {
        return values;
    }

    @Override
    public GatewayMessageType getMessageType() {
        return GatewayMessageType.PUBLISH_METRICS;
    }
}
