package com.ixrevel.glue.desktop.windows.event;

import com.ixrevel.glue.desktop.windows.Window;

/**
 * Raised when the window title has changed.
 */
public final class WindowTitleChangedEvent extends WindowEvent {
    private final String title;

    /**
     * title is not checked and may be null or empty.
     */
    public WindowTitleChangedEvent(Window source, String title) {
        super(source);
        this.title = title;
    }

    /**
     * Returns the new window title.
     *
     * @return the title.
     */
    public String getTitle() {
        return title;
    }

    public interface Listener extends WindowEvent.Listener<WindowTitleChangedEvent> {
    }
}
