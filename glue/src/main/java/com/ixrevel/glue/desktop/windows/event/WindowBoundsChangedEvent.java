package com.ixrevel.glue.desktop.windows.event;

import com.ixrevel.glue.desktop.windows.Bounds;
import com.ixrevel.glue.desktop.windows.Window;
import com.ixrevel.glue.internal.core.Check;

/**
 * Raised when the window's bounds have changed.
 */
public final class WindowBoundsChangedEvent extends WindowEvent {
    private final Bounds bounds;

    /**
     * bounds must be non-null, so getBounds() never returns null.
     */
    public WindowBoundsChangedEvent(Window source, Bounds bounds) {
        super(source);
        this.bounds = Check.notNull(bounds, "bounds");
    }

    /**
     * Returns the new bounds of the window.
     *
     * @return the new bounds.
     */
    public Bounds getBounds() {
        return bounds;
    }

    @FunctionalInterface
    public interface Listener extends WindowEvent.Listener<WindowBoundsChangedEvent> {
    }
}
