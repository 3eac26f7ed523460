/*
 * Thrown to report that a context update given as paths is not supported, with a fixed message.
 */
package com.ixrevel.glue.internal.contexts;

import com.ixrevel.glue.core.GlueException;

public class ContextPathsNotSupportedException extends GlueException {
    public ContextPathsNotSupportedException() {
        super("The context update with paths is not supported.");
    }
}
