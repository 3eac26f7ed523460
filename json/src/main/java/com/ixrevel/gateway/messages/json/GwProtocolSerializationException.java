/*
 * Unchecked wrapper that GwProtocolSerializer throws when Jackson fails to write or read a
 * message; the original Jackson error is kept as the cause.
 */
package com.ixrevel.gateway.messages.json;

public class GwProtocolSerializationException extends RuntimeException {

    public GwProtocolSerializationException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public GwProtocolSerializationException(final String message) {
        super(message);
    }

    public GwProtocolSerializationException(final Throwable cause) {
        super(cause);
    }
}
