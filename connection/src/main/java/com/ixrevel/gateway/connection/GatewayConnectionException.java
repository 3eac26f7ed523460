/*
 * Unchecked exception; its three constructors pass a message, a cause, or both straight to
 * RuntimeException, so callers need not declare it.
 */
package com.ixrevel.gateway.connection;

public class GatewayConnectionException extends RuntimeException {

    public GatewayConnectionException(final String message) {
        super(message);
    }

    public GatewayConnectionException(final Throwable cause) {
        super(cause);
    }

    public GatewayConnectionException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
