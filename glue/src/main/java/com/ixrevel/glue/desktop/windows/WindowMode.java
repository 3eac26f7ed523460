package com.ixrevel.glue.desktop.windows;

/**
 * How a registered window is shown by the platform.
 */
public enum WindowMode {
    FLAT,
    TAB
}
