/*
 * Maps string event names to constants and back. fromString does an exact, case-sensitive scan
 * over all constants and throws IllegalArgumentException when none matches.
 */
package com.ixrevel.glue.internal.layouts;

import java.util.Arrays;

public enum LayoutEvent
    {
    IS_SNAPSHOT("IsSnapshot"),
    ON_LAYOUT_ADDED("OnLayoutAdded"),
    ON_LAYOUT_CHANGED("OnLayoutChanged"),
    ON_LAYOUT_REMOVED("OnLayoutRemoved"),
    ON_LAYOUT_RENAMED("OnLayoutRenamed"),
    ON_LAYOUT_RSTORED("OnLayoutRestored"),
    TOKEN("Token");

    private String event;

    LayoutEvent(String event) {
        this.event = event;
    }

    /**
     * For example "OnLayoutAdded" gives ON_LAYOUT_ADDED, while "onlayoutadded" or null throws.
     */
    public static LayoutEvent fromString(String event) {
        return Arrays.stream(LayoutEvent.values())
                .filter(e -> e.event.equals(event))
                .findAny()
                .orElseThrow(() -> new IllegalArgumentException("Unable to find event " + event));
    }

    public String getEvent() {
        return event;
    }
}
