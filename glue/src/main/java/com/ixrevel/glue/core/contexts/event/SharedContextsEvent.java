/*
 * Base for events whose source is the whole SharedContexts service rather than one context;
 * getContexts returns that source already typed.
 */
package com.ixrevel.glue.core.contexts.event;

import com.ixrevel.glue.core.contexts.SharedContexts;

abstract class SharedContextsEvent extends ContextEvent<SharedContexts>
{
	protected SharedContextsEvent(SharedContexts contexts)
	{
		super(contexts);
	}

	public SharedContexts getContexts()
	{
		return super.getSource();
	}

	public interface Listener<E extends SharedContextsEvent> extends ContextEvent.Listener<E>
	{
	}
}
