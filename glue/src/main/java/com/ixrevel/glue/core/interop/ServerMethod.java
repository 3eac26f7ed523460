/*
 * Describes one method offered by a server Instance: an id, its MethodDefinition metadata, a
 * streaming flag and the owning instance. The Builder reuses MethodDefinition.BuilderBase for the
 * definition fields and adds instance, id and streaming. build first turns the base state into a
 * MethodDefinition, then passes all four values to the private constructor.
 */
package com.ixrevel.glue.core.interop;

import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.Nullable;

public class ServerMethod
{
	private final String id;
	private final MethodDefinition definition;
	private final boolean supportsStreaming;
	private final Instance instance;

	private ServerMethod(String id, MethodDefinition definition, boolean supportsStreaming, Instance instance)
	{
		// The builder holds id as nullable, so calling build without withId fails here.
		this.id = Check.notEmpty(id, "id");
		this.definition = Check.notNull(definition, "definition");
		this.supportsStreaming = supportsStreaming;
		this.instance = Check.notNull(instance, "instance");
	}

	public String getId()
	{
		return id;
	}

	public Instance getInstance()
	{
		return instance;
	}

	public MethodDefinition getDefinition()
	{
		return definition;
	}

	public boolean isSupportsStreaming()
	{
		return supportsStreaming;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder().append('{');
		builder.append("id").append(':').append(this.id);
		builder.append(',').append("method").append(':').append(this.definition);
		builder.append(',').append("streaming").append(':').append(this.supportsStreaming);
		// Appends the instance's own toString, so the output nests the instance's attributes.
		builder.append(',').append("instance").append(':').append(this.instance);
		return builder.append('}').toString();
	}

	/**
	 * Takes the instance first, while the Builder constructor takes the name first.
	 */
	public static Builder builder(Instance instance, String name)
	{
		return new Builder(name, instance);
	}

	public static final class Builder extends MethodDefinition.BuilderBase<Builder>
	{
		private final Instance instance;
		@Nullable
		private String id;
		/**
		 * Stays false unless withSupportsStreaming sets it.
		 */
		private boolean supportsStreaming;

		private Builder(String name, Instance instance)
		{
			super(name);
			this.instance = Check.notNull(instance, "instance");
		}

		public Builder withId(String id)
		{
			this.id = Check.notEmpty(id, "id");
			return this;
		}

		public Builder withSupportsStreaming(boolean supportsStreaming)
		{
			this.supportsStreaming = supportsStreaming;
			return this;
		}

		public ServerMethod build()
		{
			// definition() works on copies of the collected object types and metadata, so later
			// builder calls do not change this method's definition.
			return new ServerMethod(id, definition(), supportsStreaming, instance);
		}
	}
}
