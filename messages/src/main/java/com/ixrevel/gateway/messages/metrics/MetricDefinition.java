/*
 * Immutable description of one metric with a name, a value type, a description and a string
 * context map. For OBJECT types, a composite maps field names to nested definitions, which can
 * nest again to any depth.
 */
package com.ixrevel.gateway.messages.metrics;

import java.util.Map;

/**
 * Describes one metric. The composite, keyed by field name, is only meaningful for OBJECT.
 */
public class MetricDefinition {
    private final String name;
    private final MetricType type;
    /**
     * Null when built through the four-argument constructor.
     */
    private final Map<String, MetricDefinition> composite;
    private final String description;
    private final Map<String, String> context;

    public MetricDefinition(String name, MetricType type, Map<String, MetricDefinition> composite, String description, Map<String, String> context) {
        this.name = name;
        this.type = type;
        this.composite = composite;
        this.description = description;
        this.context = context;
    }

    /**
     * A definition without composite.
     */
    public MetricDefinition(String name, MetricType type, String description, Map<String, String> context) {
        // Delegates with a null composite. That suits STRING, NUMBER and TIMESTAMP, but leaves an
        // OBJECT metric with no fields.
        this(name, type, null, description, context);
    }

    public String getName() {
        return name;
    }

    public MetricType getType() {
        return type;
    }

    public Map<String, MetricDefinition> getComposite() {
        return composite;
    }

    public String getDescription() {
        return description;
    }

    public Map<String, String> getContext() {
        return context;
    }
}
