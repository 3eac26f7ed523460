package com.ixrevel.glue.desktop.windows.event;

import com.ixrevel.glue.desktop.windows.Window;

/**
 * Raised when the window gets visible or hidden.
 */
public final class WindowVisibilityChangedEvent extends WindowEvent {
    private final boolean visible;

    /**
     * True when the window became visible, false when it was hidden.
     */
    public WindowVisibilityChangedEvent(Window source, boolean visible) {
        super(source);
        this.visible = visible;
    }

    /**
     * Tells whether the window is now visible.
     *
     * @return window is visible or not.
     */
    public boolean isVisible() {
        return this.visible;
    }

    public interface Listener extends WindowEvent.Listener<WindowVisibilityChangedEvent> {
    }
}
