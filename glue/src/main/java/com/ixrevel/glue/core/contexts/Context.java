/*
 * Defines a named shared context holding data of type T. Callers can read it directly, follow it
 * through full-data or delta subscriptions, and change it by merging, by path or by a full reset.
 */
package com.ixrevel.glue.core.contexts;

import com.ixrevel.glue.core.AsynchronousCloseable;
import com.ixrevel.glue.internal.channels.ChannelContexts;

import java.util.Map;
import java.util.concurrent.CompletionStage;

public interface Context<T> extends AsynchronousCloseable
{
	String name();

	/**
	 * A context counts as system only when ChannelContexts recognises its name as a channel
	 * context.
	 */
	default boolean isSystem()
	{
		return ChannelContexts.isChannelContext(name());
	}

	T getData();

	CompletionStage<AsynchronousCloseable> data(ContextDataSubscriber<T> callback);

	CompletionStage<AsynchronousCloseable> delta(ContextDeltaSubscriber callback);

	CompletionStage<Void> update(Map<String, Object> data);

	CompletionStage<?> updatePaths(Map<String, Object> dataDictionary);

	CompletionStage<T> reset(T data);
}
