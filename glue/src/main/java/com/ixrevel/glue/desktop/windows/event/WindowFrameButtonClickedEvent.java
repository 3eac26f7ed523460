package com.ixrevel.glue.desktop.windows.event;

import com.ixrevel.glue.desktop.windows.Window;
import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.Nullable;

/**
 * Raised when a frame button has been clicked.
 */
public final class WindowFrameButtonClickedEvent extends WindowEvent {
    private final String buttonId;

    /**
     * Creates a new instance of the class.
     *
     * @param source   the window that has generated the event.
     * @param buttonId the identifier of the button that was clicked.
     */
    public WindowFrameButtonClickedEvent(Window source, @Nullable String buttonId) {
        // Whatever the parameter annotation allows, the id must pass Check.notEmpty, and
        // getButtonId() returns only a value that passed it.
        super(source);
        this.buttonId = Check.notEmpty(buttonId, "buttonId");
    }

    /**
     * Returns the identifier of the button that was clicked.
     *
     * @return the id of the clicked button
     */
    public String getButtonId() {
        return buttonId;
    }

    public interface Listener extends WindowEvent.Listener<WindowFrameButtonClickedEvent> {
    }
}
