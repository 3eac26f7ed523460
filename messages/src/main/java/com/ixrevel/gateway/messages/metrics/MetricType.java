package com.ixrevel.gateway.messages.metrics;

/**
 * Value type of a metric. OBJECT metrics are described by a composite of nested definitions.
 */
public enum MetricType {
    STRING,
    NUMBER,
    TIMESTAMP,
    OBJECT
}
