package com.ixrevel.glue.core.contexts;

import com.ixrevel.glue.core.AsynchronousCloseable;

import java.util.Map;

/**
 * Receives updates when the data in the current received context changes.
 * @param <T> the type of the subscribed context
 */
@FunctionalInterface
public interface ContextDataSubscriber<T> extends ContextSubscriber<T>
{
	void onUpdated(T data);

	/**
	 * Narrows the full callback to data-only listeners; the delta, close handle and extra map are
	 * dropped.
	 */
	@Override
	default void onUpdate(T data, Map<String, Object> delta, AsynchronousCloseable close, Map<String, Object> extra)
	{
		onUpdated(data);
	}
}
