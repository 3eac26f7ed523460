package com.ixrevel.sticky.config;

import com.ixrevel.sticky.util.Flags;

import java.util.EnumSet;

/**
 * Enumerates the standard buttons that can be applied to a window.
 *
 */
public enum StandardButtons implements Flags {
    /** Standard button for lock/unlock window position and size */
    LOCK_UNLOCK(0x1),
    /** Standard button for extracting a tab window from a tab group */
    EXTRACT(0x2),
    /** Standard button for collapsing a window */
    COLLAPSE(0x4),
    /** Standard button for minimizing a window */
    MINIMIZE(0x8),
    /** Standard button for maximizing a window */
    MAXIMIZE(0x10),
    /** Standard button for closing a window */
    CLOSE(0x20),
    /** Standard button for turning on/off stickiness */
    STICKY(0x40),
    /** Standard button for sending user feedback */
    FEEDBACK(0x80);

    /** Default set of standard buttons */
    public static EnumSet<StandardButtons> DEFAULT = EnumSet.of(COLLAPSE, MINIMIZE, MAXIMIZE, CLOSE);

    /**
     * Each constant's value is a distinct power of two, so buttons combine into one int mask. For
     * example, DEFAULT gives 0x4 | 0x8 | 0x10 | 0x20 = 0x3C.
     */
    private final int value;

    StandardButtons(final int value) {
        this.value = value;
    }

    /**
     * Returns this button's single bit. A new constant must take an unused power of two, or masks
     * will overlap.
     */
    @Override
    public int value() {
        return value;
    }
}
