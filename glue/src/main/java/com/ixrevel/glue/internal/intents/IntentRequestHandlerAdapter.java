/*
 * Adapts a handler that only takes the context into the request-handler form by ignoring the
 * caller, so that addIntentListener can reuse register.
 */
package com.ixrevel.glue.internal.intents;

import com.ixrevel.glue.core.interop.Instance;
import com.ixrevel.glue.desktop.intents.IntentContext;
import com.ixrevel.glue.desktop.intents.IntentContextHandler;
import com.ixrevel.glue.desktop.intents.IntentRequestHandler;
import com.ixrevel.glue.internal.core.Nullable;

class IntentRequestHandlerAdapter<T, R> implements IntentRequestHandler<T, R> {
	private final IntentContextHandler<T, R> handler;

	public IntentRequestHandlerAdapter(IntentContextHandler<T, R> handler) {
		this.handler = handler;
	}

	@Nullable
	@Override
	public R handle(IntentContext<T> context, Instance caller) {
		return handler.handle(context);
	}
}
