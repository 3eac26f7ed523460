package com.ixrevel.glue.desktop.intents;

import java.util.Optional;

/**
 * Represents an intent instance sent to a handler source, describing the further details regarding the process of invoking
 * the intent.
 *
 * @param <T> the type of data expected by the intent method
 */
public interface IntentContext<T> {
    /**
     * Get the intent handler data type.
     *
     * @return the intent type or an empty {@link Optional} if the intent data type was not supplied
     */
    Optional<String> getType();

    /**
     * Get actual intent handler data
     *
     * @return the data that the intent should handle
     */
    T getData();

    /**
     * Redeclared for documentation only, since Object's implementation still satisfies it.
     * IntentRequest.toString embeds this text.
     */
    @Override
    String toString();
}
