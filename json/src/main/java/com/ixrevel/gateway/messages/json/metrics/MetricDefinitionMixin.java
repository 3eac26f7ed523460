/*
 * Jackson annotations for MetricDefinition that bind the five JSON fields name, type, composite,
 * description and context to the constructor in that order.
 */
package com.ixrevel.gateway.messages.json.metrics;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrevel.gateway.messages.metrics.MetricDefinition;
import com.ixrevel.gateway.messages.metrics.MetricType;

import java.util.Map;

/**
 * Null fields are left out when writing, so a definition with no composite map or description
 * produces JSON without those keys.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class MetricDefinitionMixin extends MetricDefinition {
  @JsonCreator
  public MetricDefinitionMixin(@JsonProperty("name") final String name,
                               @JsonProperty("type") final MetricType type,
                               @JsonProperty("composite") final Map<String, MetricDefinition> composite,
                               @JsonProperty("description") final String description,
                               @JsonProperty("context") final Map<String, String> context) {
    super(name, type, composite, description, context);
  }
}
