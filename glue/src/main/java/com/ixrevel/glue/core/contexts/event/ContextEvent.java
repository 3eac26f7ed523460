package com.ixrevel.glue.core.contexts.event;

import com.ixrevel.glue.core.GlueEvent;

/**
 * The base class for events regarding the contexts feature.
 */
abstract class ContextEvent<T> extends GlueEvent<T>
{
	protected ContextEvent(T source)
	{
		super(source);
	}

	/**
	 * Limits listener types to context events within this package hierarchy.
	 */
	interface Listener<E extends ContextEvent<?>> extends GlueEvent.Listener<E>
	{
	}
}
