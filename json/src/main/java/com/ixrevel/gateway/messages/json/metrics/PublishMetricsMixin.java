/*
 * Jackson annotations for PublishMetrics messages, reading "peer_id" and "values" into the
 * constructor and writing the peer ID under "peer_id".
 */
package com.ixrevel.gateway.messages.json.metrics;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrevel.gateway.messages.json.GatewayMessageMixin;
import com.ixrevel.gateway.messages.metrics.MetricDatapoint;
import com.ixrevel.gateway.messages.metrics.PublishMetrics;

import java.util.List;

public abstract class PublishMetricsMixin extends PublishMetrics implements GatewayMessageMixin {
  @JsonCreator
  public PublishMetricsMixin(@JsonProperty("peer_id") final String peerId,
                             @JsonProperty("values") final List<MetricDatapoint> values) {
    super(peerId, values);
  }

  /**
   * Changes the written property from the default peerId to the snake_case key that the
   * constructor reads.
   */
  @JsonProperty("peer_id")
  abstract public String getPeerId();
}
