package com.ixrevel.glue.desktop.intents;

import com.ixrevel.glue.core.ReifiedType;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;

/**
 * Provides access to the intents management API.
 */
public interface Intents {
    /**
     * Obtains a list of all the intents registered with the platform.
     *
     * @return the list of intents logged by the platform
     */
    CompletionStage<Map<String, ? extends Intent>> all();

    /**
     * Gets a list of matching intent handlers by the {@link HandlerFilter filter} passed
     * <p>The supplied filter properties will be matched against the supplied intent requirements</p>
     *
     * @param filter the filter to match the intent handlers against
     * @return a list of {@link IntentHandler} matching the supplied filter or an empty list if none
     */
    CompletionStage<List<IntentHandler>> filterHandlers(HandlerFilter filter);

    /**
     * Registers an {@link IntentContextHandler} for the supplied {@link IntentListenerRequest intent request}. When an
     * intent is invoked, the handler is going to be called with the {@link IntentContext}.
     *
     * @param request The intent request (registration settings)
     * @param handler The {@link IntentContextHandler} that will be invoked when the intent is raised
     * @param <T>     The expected type of the {@link IntentContext}
     * @param <R>     The expected return type for callers invoking the intent
     * @return an {@link CompletionStage} that can be used to unsubscribe the intent
     */
    <T, R> CompletionStage<IntentListenerRegistration> addIntentListener(IntentListenerRequest<T> request,
                                                                         IntentContextHandler<T, R> handler);


    default CompletionStage<IntentListenerRegistration> addIntentListener(String intent,
                                                                          IntentContextHandler<Map<String, Object>, Map<String, Object>> handler) {
        // Registers with object-map context and result types, no context types and no display
        // name, description, icon or result type. Use the request overload to declare any of
        // these.
        return addIntentListener(IntentListenerRequest.intent(intent, ReifiedType.OBJECT_MAP).build(), handler);
    }

    /**
     * Registers an {@link IntentRequestHandler} for the supplied {@link IntentListenerRequest intent request}. When an
     * intent is invoked, the handler is going to be called with the {@link IntentContext} and the caller instance.
     *
     * @param request The intent request (registration settings)
     * @param handler The {@link IntentRequestHandler} that will be invoked when the intent is raised
     * @param <T>     The expected type of the {@link IntentContext}
     * @param <R>     The expected return type for callers invoking the intent
     * @return an {@link CompletionStage} that can be used to unsubscribe the intent
     */
    <T, R> CompletionStage<IntentListenerRegistration> register(IntentListenerRequest<T> request,
                                                                IntentRequestHandler<T, R> handler);

    default CompletionStage<IntentListenerRegistration> register(String intent,
                                                                 IntentRequestHandler<Map<String, Object>, Map<String, Object>> handler) {
        // Same defaults as the addIntentListener shortcut, but the handler also receives the
        // calling Instance.
        return register(IntentListenerRequest.intent(intent, ReifiedType.OBJECT_MAP).build(), handler);
    }

    /**
     * Raises an intent with the supplied details.
     *
     * @param request    The intent details (name, context and target)
     * @param resultType the expected {@link ReifiedType} of the result
     * @param <T>        the expected result type as supplied with the resultType
     * @return a {@link CompletionStage} that will be resolved after a successful intent invocation
     */
    <T> CompletionStage<IntentResult<T>> raise(IntentRequest request, ReifiedType<T> resultType);


    default CompletionStage<IntentResult<Void>> raise(String intent) {
        // Raises by name only, with no target, no context and empty options.
        return raise(IntentRequest.intent(intent).build());
    }

    default CompletionStage<IntentResult<Void>> raise(IntentRequest request) {
        // Asks for a Void result. An Optional<Void> can only be empty, so no typed value comes
        // back. Use the two-argument raise with a ReifiedType to read one.
        return raise(request, ReifiedType.of(Void.class));
    }
}
