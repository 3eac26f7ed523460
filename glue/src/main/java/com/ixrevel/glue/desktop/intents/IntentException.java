/*
 * An intent failure with a message, an optional cause and an optional Type that classifies the
 * failure. The shorter constructors pass null for the values they leave out.
 */
package com.ixrevel.glue.desktop.intents;

import com.ixrevel.glue.core.GlueException;
import com.ixrevel.glue.internal.core.Nullable;

import java.util.Optional;

public class IntentException extends GlueException {

    private final Type type;

    public IntentException(String message) {
        this(message, null);
    }

    public IntentException(String message, @Nullable Type type) {
        this(message, type, null);
    }

    public IntentException(String message, @Nullable Type type, @Nullable Throwable cause) {
        super(message, cause);
        this.type = type;
    }

    /**
     * Empty when the exception was built without a type, as the one-argument constructor does.
     */
    public Optional<Type> getType() {
        return Optional.ofNullable(type);
    }

    public enum Type {
        APPS_NOT_FOUND,
        RESOLVER_UNAVAILABLE,
        INTENT_NOT_FOUND,
        INSTANCE_NOT_FOUND,
        DELIVERY_FAILED,
        USER_CANCELLED,
        RESOLVER_TIMEOUT
    }
}
