package com.ixrevel.glue.desktop.layouts;

/**
 * How imported layouts combine with the existing ones: replace them all, or merge by name.
 */
public enum LayoutImportMode {
    REPLACE("replace"),
    MERGE("merge"),
    ;

    private final String mode;

    LayoutImportMode(String mode) {
        this.mode = mode;
    }

    public String getMode() {
        return mode;
    }
}
