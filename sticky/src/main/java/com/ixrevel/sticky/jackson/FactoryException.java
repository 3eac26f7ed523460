package com.ixrevel.sticky.jackson;

/**
 * A {@link RuntimeException} extension that is thrown by
 * {@link JsonFactory} to indicate any of the internal errors it
 * might encounter while attempting to create objects based on
 * input JSON string.
 *
 */
public class FactoryException extends RuntimeException {
    /**
     * Constructs and instance of <code>FactoryException</code>
     * with detailed error <code>message</code> and reference to
     * the underlying {@link Throwable} <code>cause</code>
     * @param message a detailed message explaining the thrown
     *                factory exception
     * @param cause the actual {@link Throwable} that causes
     *              the current exception
     */
    public FactoryException(final String message, final Throwable cause) {
        // The exception is unchecked, so callers of serialize and deserialize need not handle
        // IOException. The Jackson failure stays reachable through getCause.
        super(message, cause);
    }
}
