package com.ixrevel.glue.core;

import com.ixrevel.glue.internal.core.Nullable;

/**
 * General Glue42 exception that can be thrown for any reason related to the platform.
 */
public class GlueException extends RuntimeException {

    /**
     * Constructs a new instance.
     */
    public GlueException(String message) {
        super(message);
    }


    /**
     * Constructs a new instance.
     */
    public GlueException(String message, @Nullable Throwable cause) {
        super(message, cause);
    }

}
