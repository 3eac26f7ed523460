/*
 * Jackson annotations for DefineMetrics messages: the JSON fields "peer_id" and "metrics" go into
 * the constructor, and the peer ID is written back out under "peer_id".
 */
package com.ixrevel.gateway.messages.json.metrics;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrevel.gateway.messages.json.GatewayMessageMixin;
import com.ixrevel.gateway.messages.metrics.DefineMetrics;
import com.ixrevel.gateway.messages.metrics.MetricDefinition;

import java.util.List;

public abstract class DefineMetricsMixin extends DefineMetrics implements GatewayMessageMixin {
  public DefineMetricsMixin(@JsonProperty("peer_id") final String peerId,
                            @JsonProperty("metrics") final List<MetricDefinition> metrics) {
    super(peerId, metrics);
  }

  /**
   * Without this annotation, Jackson would write the property as peerId.
   */
  @JsonProperty("peer_id")
  abstract public String getPeerId();
}
