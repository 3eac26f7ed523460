/*
 * Base for window events: fixes the event source type to Window and ties each listener type to a
 * WindowEvent subtype.
 */
package com.ixrevel.glue.desktop.windows.event;

import com.ixrevel.glue.core.GlueEvent;
import com.ixrevel.glue.desktop.windows.Window;

/**
 * The {@code WindowEvent} represents a generic window event.
 */
public abstract class WindowEvent extends GlueEvent<Window> {
    protected WindowEvent(Window source) {
        super(source);
    }

    @FunctionalInterface
    public interface Listener<E extends WindowEvent> extends GlueEvent.Listener<E> {
    }
}
