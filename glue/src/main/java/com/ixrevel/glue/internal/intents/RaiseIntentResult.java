/*
 * Pairs an intent request with the handler that took it and the handler's optional result.
 */
package com.ixrevel.glue.internal.intents;

import com.ixrevel.glue.desktop.intents.IntentHandler;
import com.ixrevel.glue.desktop.intents.IntentRequest;
import com.ixrevel.glue.desktop.intents.IntentResult;
import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.Nullable;

import java.util.Optional;

class RaiseIntentResult<T> implements IntentResult<T> {
    private final IntentRequest request;
    private final IntentHandler handler;

    @Nullable
    private final T result;

    /**
     * Request and handler must be non-null; a null result is allowed and makes getResult() return
     * an empty Optional.
     */
    RaiseIntentResult(IntentRequest request, IntentHandler handler, @Nullable T result) {
        this.request = Check.notNull(request, "request");
        this.handler = Check.notNull(handler, "handler");
        this.result = result;
    }

    @Override
    public IntentHandler getHandler() {
        return handler;
    }

    @Override
    public IntentRequest getRequest() {
        return request;
    }

    @Override
    public Optional<T> getResult() {
        return Optional.ofNullable(result);
    }
}
