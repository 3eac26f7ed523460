package com.ixrevel.glue.desktop.intents;

import com.ixrevel.glue.internal.core.Nullable;

/**
 * Intents channel listener used to perform an intent action on the receiver end. When over the interop the intent
 * listener is invoked, the value it returns represents the result of the execution.
 *
 * @param <T> the type used to indicate the type intent handler
 * @param <R> the result returned after handling the intent invocation
 */
@FunctionalInterface
public interface IntentContextHandler<T, R> {
    /**
     * Processes the supplied intent context.
     *
     * @param context A context object of type {@link IntentContext} containing the context of the intent
     * @return the result of the operation, or null
     */
    @Nullable
    R handle(IntentContext<T> context);
}
