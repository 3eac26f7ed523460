package com.ixrevel.glue.core.interop;

import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.Nullable;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class MethodDefinition
{
	private final String name;
	private final Set<String> objectTypes;
	private final Map<String, Object> metadata;
	@Nullable
	private final String description;
	@Nullable
	private final String displayName;
	@Nullable
	private final String accepts;
	@Nullable
	private final String returns;

	/**
	 * name, objectTypes and metadata are required; the descriptive fields may be null.
	 */
	private MethodDefinition(BuilderBase<?> builder)
	{
		this.name = Check.notNull(builder.name, "name");
		this.objectTypes = Collections.unmodifiableSet(Check.notNull(builder.copyObjectTypes(), "objectTypes"));
		this.metadata = Collections.unmodifiableMap(Check.notNull(builder.copyMetadata(), "metadata"));
		this.description = builder.description;
		this.displayName = builder.displayName;
		this.accepts = builder.accepts;
		this.returns = builder.returns;
	}

	/**
	 * Creates a {@linkplain MethodDefinition method definition} for a method with the specified {@code name}.
	 *
	 * @param name the name of the method.
	 * @return the created definition.
	 * @apiNote This method is intended for situations where there is no additional metadata about the server method.
	 */
	public static MethodDefinition forName(String name)
	{
		return builder(name).definition();
	}

	/**
	 * Creates a builder for a {@linkplain MethodDefinition method definition}.
	 *
	 * @param name the name of the method.
	 * @return the {@linkplain MethodDefinition method definition builder}.
	 * @apiNote If there is no need for additional metadata about the method, {@link #forName(String)} may be used
	 * instead.
	 */
	public static Builder builder(String name)
	{
		return new Builder(name);
	}

	/**
	 * Gets the name of the method definition
	 *
	 * @return the name of the method.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Metadata and utility property.
	 *
	 * @return metadata and utility property.
	 */
	public Set<String> getObjectTypes()
	{
		return objectTypes;
	}

	/**
	 * Metadata and utility property.
	 *
	 * @return metadata and utility property.
	 */
	public Map<String, Object> getMetadata()
	{
		return metadata;
	}

	/**
	 * Metadata and utility property.
	 *
	 * @return the metadata and utility property.
	 */
	@Nullable
	public String getDescription()
	{
		return description;
	}

	/**
	 * Metadata and utility property.
	 *
	 * @return the metadata and utility property.
	 */
	@Nullable
	public String getDisplayName()
	{
		return displayName;
	}

	/**
	 * Metadata and utility property.
	 *
	 * @return the metadata and utility property.
	 */
	@Nullable
	public String getAccepts()
	{
		return accepts;
	}

	/**
	 * Metadata and utility property.
	 *
	 * @return the metadata and utility property.
	 */
	@Nullable
	public String getReturns()
	{
		return returns;
	}

	@Override
	public String toString()
	{
		// Null optional fields print as 'null' inside the quotes.
		return "{name:'" + name + '\'' + ", objectTypes:" + objectTypes + ", metadata:" + metadata + ", description:'" + description + '\'' + ", displayName:'" + displayName + '\'' + ", accepts:'" + accepts + '\'' + ", returns:'" + returns + '\'' + '}';
	}

	public static final class Builder extends BuilderBase<Builder>
	{
		private Builder(String name)
		{
			super(name);
		}

		/**
		 * Creates an immutable copy of the current state of this builder.
		 *
		 * @return the created {@linkplain MethodDefinition method definition}.
		 */
		public MethodDefinition build()
		{
			return definition();
		}
	}

	/**
	 * Self-typed so chained setters return the concrete builder, letting ServerMethod.Builder
	 * reuse them alongside its own setters.
	 */
	public abstract static class BuilderBase<B extends BuilderBase<B>>
	{
		private final String name;
		private final LinkedHashSet<String> objectTypes = new LinkedHashSet<>();
		private final LinkedHashMap<String, Object> metadata = new LinkedHashMap<>();
		@Nullable
		private String displayName;
		@Nullable
		private String description;
		@Nullable
		private String accepts;
		@Nullable
		private String returns;

		protected BuilderBase(String name)
		{
			this.name = Check.notNull(name, "name");
		}

		public B withObjectType(String objectType)
		{
			// Null entries are rejected; duplicates collapse and insertion order is kept.
			objectTypes.add(Check.notNull(objectType, "objectType"));
			return self();
		}

		public B withObjectTypes(@Nullable Iterable<String> objectTypes)
		{
			// Replaces rather than appends; a null argument leaves the set empty.
			this.objectTypes.clear();
			if (objectTypes != null)
			{
				objectTypes.forEach(this::withObjectType);
			}

			return self();
		}

		public B withDisplayName(@Nullable String displayName)
		{
			this.displayName = displayName;
			return self();
		}

		/**
		 * Sets the description of the method.
		 *
		 * @param description set the new description.
		 * @return this builder
		 */
		public B withDescription(@Nullable String description)
		{
			this.description = description;
			return self();
		}

		/**
		 * Sets the accepted parameter type.
		 *
		 * @param accepts the new parameter type.
		 * @return this builder
		 */
		public B withAccepts(@Nullable String accepts)
		{
			this.accepts = accepts;
			return self();
		}

		/**
		 * Sets the return type.
		 *
		 * @param returns the new return type.
		 * @return this builder
		 */
		public B withReturns(@Nullable String returns)
		{
			this.returns = returns;
			return self();
		}

		/**
		 * Sets both together; null clears either one.
		 */
		public B withSignature(@Nullable String accepts, @Nullable String returns)
		{
			withAccepts(accepts);
			withReturns(returns);
			return self();
		}

		public <T> B withMetadata(String name, T value)
		{
			// Neither key nor value may be null; a later call with the same key overwrites the
			// value.
			metadata.put(Check.notNull(name, "key"), Check.notNull(value, "value"));
			return self();
		}

		public B withMetadata(@Nullable Map<String, Object> metadata)
		{
			// Replaces all metadata; a null map clears it. A null key or value inside the map
			// throws partway, leaving the entries copied so far.
			this.metadata.clear();
			if (metadata != null)
			{
				metadata.forEach(this::withMetadata);
			}

			return self();
		}

		protected Set<String> copyObjectTypes()
		{
			return (Set<String>) objectTypes.clone();
		}

		protected Map<String, Object> copyMetadata()
		{
			return (Map<String, Object>) metadata.clone();
		}

		/**
		 * The unchecked cast holds as long as each subclass passes itself as B.
		 */
		@SuppressWarnings("unchecked")
		protected B self()
		{
			return (B) this;
		}

		/**
		 * Shared by forName, Builder.build and ServerMethod.Builder.build.
		 */
		protected MethodDefinition definition()
		{
			return new MethodDefinition(this);
		}
	}
}
