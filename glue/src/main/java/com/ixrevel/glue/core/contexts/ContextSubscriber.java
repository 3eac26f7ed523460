package com.ixrevel.glue.core.contexts;

import com.ixrevel.glue.core.AsynchronousCloseable;

import java.util.Map;

/**
 * Receives updates when the data in the current received context changes.
 * @param <T> the type of the subscribed context
 */
@FunctionalInterface
public interface ContextSubscriber<T>
{
	/**
	 * Receives the full data, the change, the subscription handle and originators in one call.
	 */
	void onUpdate(T data, Map<String, Object> delta, AsynchronousCloseable close, Map<String, Object> originators);
}
