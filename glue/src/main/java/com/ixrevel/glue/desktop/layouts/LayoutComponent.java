/*
 * Holds one component of a layout; only the state is normalised, a null becoming an empty map,
 * while application and component type are stored even when null.
 */
package com.ixrevel.glue.desktop.layouts;

import java.util.Collections;
import java.util.Map;

/**
 * One component of a layout: the application, its component type and its saved state.
 */
public final class LayoutComponent {
    private final String application;
    private final LayoutComponentType componentType;
    /**
     * Never null after construction; it is the caller's map when one was given.
     */
    private final Map<String, Object> state;

    public LayoutComponent(String application, LayoutComponentType componentType, Map<String, Object> state) {
        this.application = application;
        this.componentType = componentType;
        this.state = state == null ? Collections.emptyMap() : state;
    }

    public String getApplication() {
        return application;
    }

    public LayoutComponentType getComponentType() {
        return componentType;
    }

    public Map<String, Object> getState() {
        return state;
    }

    @Override
    public String toString() {
        // Only application and type appear; the saved state is omitted.
        return "LayoutComponent(application=" + application + ", type=" + componentType + ')';
    }
}
