/*
 * Unchecked exception with message-only and message-plus-cause constructors, so callers need no
 * throws clauses.
 */
package com.ixrevel.sticky.windows;

public class StickyWindowsException extends RuntimeException {

    public StickyWindowsException(String message) {
        super(message);
    }

    public StickyWindowsException(String message, Throwable cause) {
        super(message, cause);
    }
    
}
