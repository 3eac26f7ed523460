package com.ixrevel.gateway.messages.metrics;

/**
 * One value of a metric at a time in epoch milliseconds.
 */
public class MetricDatapoint {
    private final String name;
    private final Object value;
    private final long timestamp;

    public MetricDatapoint(String name, Object value, long timestamp) {
        this.name = name;
        this.value = value;
        this.timestamp = timestamp;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
