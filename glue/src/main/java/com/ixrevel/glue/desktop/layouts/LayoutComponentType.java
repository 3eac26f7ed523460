package com.ixrevel.glue.desktop.layouts;

import java.util.Arrays;

/**
 * Layout component types, each with the name used by the platform.
 */
public enum LayoutComponentType {
    APPLICATION("application"),
    ACTIVITY("activity"),
    ;

    private final String name;

    LayoutComponentType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Inverse of getName; an unknown name throws IllegalArgumentException.
     */
    public static LayoutComponentType fromString(String name) {
        return Arrays.stream(values())
                .filter(t -> t.name.equals(name))
                .findAny()
                .orElseThrow(() -> new IllegalArgumentException("Unknown layout component type " + name));
    }
}
