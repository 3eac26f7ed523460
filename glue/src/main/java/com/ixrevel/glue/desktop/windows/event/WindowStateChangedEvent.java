package com.ixrevel.glue.desktop.windows.event;

import com.ixrevel.glue.desktop.windows.Window;
import com.ixrevel.glue.desktop.windows.WindowState;
import com.ixrevel.glue.internal.core.Check;

/**
 * Raised when the window state has changed.
 */
public final class WindowStateChangedEvent extends WindowEvent {
    private final WindowState state;

    /**
     * state must be non-null, so getState() always yields NORMAL, MINIMIZED or MAXIMIZED.
     */
    public WindowStateChangedEvent(Window source, WindowState state) {
        super(source);
        this.state = Check.notNull(state, "state");
    }

    /**
     * Provides the new state of the window.
     *
     * @return the new window state.
     */
    public WindowState getState() {
        return this.state;
    }

    public interface Listener extends WindowEvent.Listener<WindowStateChangedEvent> {
    }
}
