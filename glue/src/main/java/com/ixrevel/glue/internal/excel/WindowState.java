package com.ixrevel.glue.internal.excel;

/** Window states, each with the value sent over the wire. */
public enum WindowState {
    HIDE("hide"),
    SHOW("show"),
    NORMAL("normal"),
    RESTORE("restore"),
    MAX("max"),
    MIN("min"),
    TOP("top"),
    BOTTOM("bottom"),
    ;

    /**
     * Only this value is sent, so renaming a constant does not change its wire string.
     */
    private final String value;

    WindowState(final String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
