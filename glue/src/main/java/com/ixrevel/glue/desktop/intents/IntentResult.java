package com.ixrevel.glue.desktop.intents;

import java.util.Optional;

/**
 * An object, representing the result of a successful intent invocation. Successful intent invocations may have no
 * result, which means that the handler invoking the intent does not return a result.
 *
 * @param <T> the result type
 */
public interface IntentResult<T> {
    /**
     * Get the handled intent request
     *
     * @return the intent request
     */
    IntentRequest getRequest();

    /**
     * Get the handler that performed the intent
     *
     * @return an {@link IntentHandler} object describing the intent handler that handled the intent
     */
    IntentHandler getHandler();

    /**
     * Get the returned result
     *
     * @return the returned result if both handler and invoked method return a result or an empty {@link Optional}
     * otherwise
     */
    Optional<T> getResult();
}
