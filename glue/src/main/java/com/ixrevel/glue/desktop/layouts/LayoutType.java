package com.ixrevel.glue.desktop.layouts;

import java.util.Arrays;

/**
 * Layout types, each with the name used by the platform.
 */
public enum LayoutType {
    GLOBAL("Global"),
    WORKSPACE("Workspace"),
    ;

    private final String name;

    LayoutType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Inverse of getName; an unknown name throws IllegalArgumentException.
     */
    public static LayoutType fromString(String name) {
        return Arrays.stream(values())
                .filter(t -> t.name.equals(name))
                .findAny()
                .orElseThrow(() -> new IllegalArgumentException("Unknown layout type " + name));
    }
}
