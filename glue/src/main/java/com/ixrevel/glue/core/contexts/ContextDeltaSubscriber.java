/*
 * Adapts the four-argument ContextSubscriber callback to a two-argument one that receives only the
 * changed values and their originators.
 */
package com.ixrevel.glue.core.contexts;

import com.ixrevel.glue.core.AsynchronousCloseable;

import java.util.Map;

/**
 * Receives the changes of the data in a subscribed context.
 */
@FunctionalInterface
public interface ContextDeltaSubscriber extends ContextSubscriber<Map<String, Object>>
{
	void onUpdate(Map<String, Object> deltaData, Map<String, Object> originators);

	/**
	 * Drops the full data and the close handle, so delta subscribers never receive either.
	 */
	@Override
	default void onUpdate(Map<String, Object> data, Map<String, Object> delta, AsynchronousCloseable close, Map<String, Object> originators)
	{
		onUpdate(delta, originators);
	}
}
