package com.ixrevel.glue.desktop.windows;

/**
 * Window state.
 */
public enum WindowState {
    /**
     * Window is in normal state.
     */
    NORMAL,

    /**
     * Window is minimized.
     */
    MINIMIZED,

    /**
     * Window is maximized.
     */
    MAXIMIZED
}
