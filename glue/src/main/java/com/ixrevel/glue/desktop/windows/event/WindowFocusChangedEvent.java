package com.ixrevel.glue.desktop.windows.event;

import com.ixrevel.glue.desktop.windows.Window;

/**
 * Raised when the window focus has changed.
 */
public final class WindowFocusChangedEvent extends WindowEvent {
    /**
     * True when the window gained focus, false when it lost it; one event type covers both
     * directions.
     */
    private final boolean focused;

    public WindowFocusChangedEvent(Window source, boolean focused) {
        super(source);
        this.focused = focused;
    }

    /**
     * Determines whether the window has gotten or lost focus.
     *
     * @return window is focused or not.
     */
    public boolean isFocused() {
        return this.focused;
    }

    public interface Listener extends WindowEvent.Listener<WindowFocusChangedEvent> {
    }
}
