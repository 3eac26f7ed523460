package com.ixrevel.glue.desktop.windows;

import com.ixrevel.glue.core.GlueException;

/**
 * Raised when a window manager operation fails.
 */
public class WindowManagerException extends GlueException {

    public WindowManagerException(String message, Throwable cause) {
        super(message, cause);
    }
}
