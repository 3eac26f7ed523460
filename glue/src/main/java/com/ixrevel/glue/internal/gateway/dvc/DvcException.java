/*
 * Package-private GlueException type for handshake and reconnect failures of the dynamic virtual
 * channel server.
 */
package com.ixrevel.glue.internal.gateway.dvc;

import com.ixrevel.glue.core.GlueException;

final class DvcException extends GlueException {
    public DvcException(String message) {
        super(message);
    }

    public DvcException(String message, Throwable cause) {
        super(message, cause);
    }
}
