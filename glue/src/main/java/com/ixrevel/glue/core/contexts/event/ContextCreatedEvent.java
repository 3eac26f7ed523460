/*
 * Event whose source is the SharedContexts in which a context was created; listeners register
 * through the nested Listener type.
 */
package com.ixrevel.glue.core.contexts.event;

import com.ixrevel.glue.core.contexts.SharedContexts;

public final class ContextCreatedEvent extends SharedContextsEvent
{
	public ContextCreatedEvent(SharedContexts contexts)
	{
		super(contexts);
	}

	public interface Listener extends SharedContextsEvent.Listener<ContextCreatedEvent>
	{
	}
}
