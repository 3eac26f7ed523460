/*
 * Carries the window whose collapsed state changed and its new state, true after collapsing and
 * false after expanding.
 */
package com.ixrevel.glue.desktop.windows.event;

import com.ixrevel.glue.desktop.windows.Window;

/**
 * Raised when the window has been collapsed or expanded.
 */
public final class WindowCollapsedChangedEvent extends WindowEvent {
    private final boolean collapsed;

    public WindowCollapsedChangedEvent(Window source, boolean collapsed) {
        super(source);
        this.collapsed = collapsed;
    }

    public boolean isCollapsed() {
        return this.collapsed;
    }

    /**
     * Fixes the generic listener to this event type.
     */
    public interface Listener extends WindowEvent.Listener<WindowCollapsedChangedEvent> {
    }
}
