package com.ixrevel.sticky.config;

import com.ixrevel.sticky.util.Value;

/**
 * Enumerates the possible states of a window.
 *
 */
public enum WindowState implements Value {
    /** Normal state of the window - it is neither minimized nor maximized */
    NORMAL(0x0),
    /** Minimized state of the window */
    MINIMIZED(0x1),
    /** Maximized state of the window */
    MAXIMIZED(0x2);

    /** Default window state */
    public static final WindowState DEFAULT = NORMAL;

    /**
     * value() exposes the codes 0, 1 and 2. NORMAL, code 0, is also DEFAULT.
     */
    private final int value;

    WindowState(final int value) {
        this.value = value;
    }

    @Override
    public int value() {
        return value;
    }
}
