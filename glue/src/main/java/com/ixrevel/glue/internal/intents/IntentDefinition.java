/*
 * Immutable pairing of an intent name with its handlers. withHandler and withHandlers return a new
 * definition whose list is this one's handlers followed by the added ones. The original is left
 * untouched, and duplicates are kept.
 */
package com.ixrevel.glue.internal.intents;

import com.ixrevel.glue.desktop.intents.Intent;
import com.ixrevel.glue.desktop.intents.IntentHandler;
import com.ixrevel.glue.internal.core.Check;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

class IntentDefinition implements Intent
{
	private final String name;
	private final List<IntentHandler> handlers;

	IntentDefinition(String name, IntentHandler... handlers)
	{
		// Copies the varargs into a new list.
		this(name, Stream.of(handlers).collect(Collectors.toList()));
	}

	IntentDefinition(String name, List<IntentHandler> handlers)
	{
		this.name = Check.notNull(name, "name");
		this.handlers = Check.notNull(handlers, "handlers");
	}

	IntentDefinition withHandler(IntentHandler handler)
	{
		return withHandlers(Collections.singletonList(handler));
	}

	IntentDefinition withHandlers(List<IntentHandler> handlers)
	{
		// Builds a new list on each call; for example, handlers [a] plus [b, c] gives [a, b, c]
		// under the same name.
		return new IntentDefinition(name, Stream.concat(this.handlers.stream(), handlers.stream()).collect(Collectors.toList()));
	}

	Stream<IntentHandler> handlers()
	{
		return this.handlers.stream();
	}

	@Override
	public String getName()
	{
		return this.name;
	}

	@Override
	public List<IntentHandler> getHandlers()
	{
		// Returns the stored list itself.
		return this.handlers;
	}

	@Override
	public String toString()
	{
		return "IntentDefinition{" +
				"name='" + name + '\'' +
				", handlers=" + handlers +
				'}';
	}
}
