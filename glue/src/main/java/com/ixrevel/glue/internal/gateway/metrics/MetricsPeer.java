/*
 * Contract for a metrics peer: define a metric by name, type and composite parts, then publish
 * timestamped values; both return a Mono<Void>.
 */
package com.ixrevel.glue.internal.gateway.metrics;

import com.ixrevel.gateway.messages.metrics.MetricDefinition;
import com.ixrevel.gateway.messages.metrics.MetricType;

import java.util.Map;

import reactor.core.publisher.Mono;

public interface MetricsPeer
{
	Mono<Void> defineMetric(String name, MetricType type, Map<String, MetricDefinition> composite);
	Mono<Void> publishValue(String name, Object value, long timestamp);
}
