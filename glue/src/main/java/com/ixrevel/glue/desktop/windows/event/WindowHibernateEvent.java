package com.ixrevel.glue.desktop.windows.event;

import com.ixrevel.glue.desktop.windows.Window;
import com.ixrevel.glue.internal.core.Nullable;

import java.util.Map;

/**
 * Raised when the layout containing the window goes into hibernation.
 */
public final class WindowHibernateEvent extends WindowLayoutEvent {
    /**
     * meta may be null and is passed on unchanged. layout is not checked.
     */
    public WindowHibernateEvent(Window source, String layout, @Nullable Map<String, Object> meta) {
        super(source, layout, meta);
    }

    public interface Listener extends WindowEvent.Listener<WindowHibernateEvent> {
    }
}
