/*
 * Carries a window and its updated context map as an event, rejecting a null map and handing it to
 * listeners as given.
 */
package com.ixrevel.glue.desktop.windows.event;

import com.ixrevel.glue.desktop.windows.Window;
import com.ixrevel.glue.internal.core.Check;

import java.util.Map;

public final class WindowContextUpdatedEvent extends WindowEvent {
    private final Map<String, Object> context;

    public WindowContextUpdatedEvent(Window window, Map<String, Object> context) {
        super(window);
        this.context = Check.notNull(context, "context");
    }

    /**
     * Returns the stored map directly; this class makes no copy of it.
     */
    public Map<String, Object> getContext() {
        return this.context;
    }

    @Override
    public String toString() {
        return "WindowContextUpdatedEvent(source=" + source + ", context="
                + context + ')';
    }

    public interface Listener extends WindowEvent.Listener<WindowContextUpdatedEvent> {
    }
}
