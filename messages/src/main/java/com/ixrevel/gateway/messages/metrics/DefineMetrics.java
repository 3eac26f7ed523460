/*
 * Immutable message that sends one peer's list of metric definitions, tagged DEFINE_METRICS.
 */
package com.ixrevel.gateway.messages.metrics;

import com.ixrevel.gateway.messages.GatewayMessageType;
import com.ixrevel.gateway.messages.GatewayPeerMessage;

import java.util.List;

/**
 * Fire-and-forget: carries no request id, and the gateway sends no answer.
 */
public class DefineMetrics implements GatewayPeerMessage {
    private final String peerId;
    /**
     * Held by reference, so the caller should not change the list after building the message.
     */
    private final List<MetricDefinition> metrics;

    public DefineMetrics(String peerId, List<MetricDefinition> metrics) {
        this.peerId = peerId;
        this.metrics = metrics;
    }

    @Override
    public String getPeerId() {
        return peerId;
    }

    public List<MetricDefinition> getMetrics() {
        return metrics;
    }

    @Override
    public GatewayMessageType getMessageType() {
        return GatewayMessageType.DEFINE_METRICS;
    }
}
