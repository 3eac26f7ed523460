/*
 * Immutable description of one intent an application offers: a required name, an optional display
 * name and result type, and a list of context types. Instances are built only through Builder,
 * whose build passes the builder to the private constructor.
 */
package com.ixrevel.glue.internal.intents;

import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

final class IntentInfo
{
	private final String name;

	@Nullable
	private final String displayName;

	private final List<String> contexts;

	@Nullable
	private final String resultType;

	private IntentInfo(Builder builder)
	{
		// The name is checked here rather than in withName, so a missing name fails at build.
		this.name = Check.notNull(builder.name, "name");
		this.displayName = builder.displayName;
		this.contexts = Check.notNull(builder.contexts, "contexts");
		this.resultType = builder.resultType;
	}

	public String getName()
	{
		return this.name;
	}

	/**
	 * Unset optional values come back as Optional.empty.
	 */
	public Optional<String> getDisplayName()
	{
		return Optional.ofNullable(this.displayName);
	}

	public List<String> getContexts()
	{
		// Returns the list as given, not a copy.
		return this.contexts;
	}

	public Optional<String> getResultType()
	{
		return Optional.ofNullable(this.resultType);
	}

	@Override
	public String toString()
	{
		return "IntentInfo{" +
				"name='" + name + '\'' +
				", displayName='" + displayName + '\'' +
				", contexts=" + contexts +
				", resultType='" + resultType + '\'' +
				'}';
	}

	public static Builder builder()
	{
		return new Builder();
	}

	static class Builder
	{
		private String name;
		private String displayName;
		/**
		 * Defaults to an empty list, so build succeeds without withContexts; withContexts itself
		 * rejects null.
		 */
		private List<String> contexts = Collections.emptyList();
		private String resultType;

		Builder withName(String name)
		{
			this.name = name;
			return this;
		}

		Builder withDisplayName(String displayName)
		{
			this.displayName = displayName;
			return this;
		}

		Builder withContexts(List<String> contexts)
		{
			this.contexts = Check.notNull(contexts, "contexts");
			return this;
		}

		Builder withResultType(String resultType)
		{
			this.resultType = resultType;
			return this;
		}

		public IntentInfo build()
		{
			return new IntentInfo(this);
		}
	}
}
