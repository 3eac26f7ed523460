package com.ixrevel.glue.desktop.windows;

/**
 * On-top state of a window: not on top, on top, or always on top.
 */
public enum WindowOnTopState {
    NO,
    YES,
    ALWAYS
}
