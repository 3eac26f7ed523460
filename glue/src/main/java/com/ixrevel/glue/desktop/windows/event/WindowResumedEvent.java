package com.ixrevel.glue.desktop.windows.event;

import com.ixrevel.glue.desktop.windows.Window;
import com.ixrevel.glue.internal.core.Nullable;

import java.util.Map;

/**
 * Raised when the layout containing the window has resumed from hibernation.
 */
public final class WindowResumedEvent extends WindowLayoutEvent {
    /**
     * meta may be null and is passed on unchanged. layout is not checked.
     */
    public WindowResumedEvent(Window source, String layout, @Nullable Map<String, Object> meta) {
        super(source, layout, meta);
    }

    public interface Listener extends WindowEvent.Listener<WindowResumedEvent> {
    }
}
