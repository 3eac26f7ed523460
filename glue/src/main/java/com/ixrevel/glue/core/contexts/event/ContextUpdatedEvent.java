/*
 * Event whose source is the single Context that changed, with a Listener type that can be built
 * from a plain Consumer.
 */
package com.ixrevel.glue.core.contexts.event;

import com.ixrevel.glue.core.contexts.Context;

import java.util.function.Consumer;

public final class ContextUpdatedEvent extends ContextEvent<Context<?>>
{
	public ContextUpdatedEvent(Context<?> context)
	{
		super(context);
	}

	public Context<?> getContext()
	{
		return super.getSource();
	}

	public interface Listener extends ContextEvent.Listener<ContextUpdatedEvent>
	{
		/**
		 * Returns the object unchanged when it already implements Listener, so it is not wrapped
		 * twice; otherwise each event is forwarded to accept.
		 */
		static Listener wrap(Consumer<ContextUpdatedEvent> listener)
		{
			return (listener instanceof Listener) ? (Listener) listener : new Listener()
			{
				@Override
				public void onGlueEvent(ContextUpdatedEvent event)
				{
					listener.accept(event);
				}
			};
		}
	}
}
