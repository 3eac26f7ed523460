package com.ixrevel.glue.desktop.intents;

import com.ixrevel.glue.core.interop.Instance;
import com.ixrevel.glue.internal.core.Nullable;

/**
 * Intents channel listener used to perform an intent action on the receiver end. When over the interop the intent
 * listener is invoked, the value it returns represents the result of the execution.
 *
 * @param <T> the type used to indicate the type intent handler
 * @param <R> the result returned after handling the intent invocation
 */
@FunctionalInterface
public interface IntentRequestHandler<T, R> {
    /**
     * Processes the supplied intent request.
     *
     * @param context A context object of type {@link IntentContext} containing the context of the intent
     * @param caller  A client instance object of type {@link Instance} representing the caller of the intent method
     * @return the result of the operation, or null
     */
    @Nullable
    R handle(IntentContext<T> context, Instance caller);
}
