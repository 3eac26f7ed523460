package com.ixrevel.glue.desktop.windows.event;

import com.ixrevel.glue.desktop.windows.Window;
import com.ixrevel.glue.internal.core.Nullable;

import java.util.Map;

/**
 * Abstract class representing a window layout event, e.g. {@link WindowHibernateEvent} or {@link WindowResumedEvent}.
 */
public abstract class WindowLayoutEvent extends WindowEvent {
    private final String layout;
    private final Map<String, Object> meta;

    /**
     * Neither argument is checked: layout is stored as given and meta may be null.
     */
    protected WindowLayoutEvent(Window source, String layout, @Nullable Map<String, Object> meta) {
        super(source);
        this.layout = layout;
        this.meta = meta;
    }

    /**
     * Returns the id of the layout that the event relates to.
     *
     * @return the id of the layout.
     */
    public String getLayout() {
        return this.layout;
    }

    /**
     * Returns the layout's meta.
     *
     * @return the layout's meta
     */
    public Map<String, Object> getMeta() {
        // May return null when the event was raised without meta, so callers must check before
        // reading it.
        return this.meta;
    }
}
