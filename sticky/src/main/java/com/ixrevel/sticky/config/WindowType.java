package com.ixrevel.sticky.config;

import com.ixrevel.sticky.util.Value;

/**
 * Enumerates the possible engines used for creating panels.
 *
 */
public enum WindowType implements Value {
    /** The desktop client native flat panel */
    FLAT(0x0),
    /** <i>HTML</i> panel */
    HTML(0x1),
    /** Tab panel */
    TAB(0x2);

    /**
     * value() exposes the codes 0, 1 and 2. FLAT, code 0, is also DEFAULT.
     */
    private final int value;

    /** Default window engine */
    public static final WindowType DEFAULT = FLAT;

    WindowType(final int value) {
        this.value = value;
    }

    @Override
    public int value() {
        return value;
    }
}
