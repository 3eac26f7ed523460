/*
 * Immutable description of an application: a required name, an optional title, caption and icon,
 * and a non-empty list of IntentInfo. Instances are made only through Builder, whose setters store
 * values and whose build hands the builder to the private constructor.
 */
package com.ixrevel.glue.internal.intents;

import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.Nullable;

import java.util.List;
import java.util.Optional;

class AppDefinition
{
	private final String name;

	@Nullable
	private final String title;

	@Nullable
	private final String caption;

	@Nullable
	private final String icon;

	private final List<IntentInfo> intents;

	private AppDefinition(Builder builder)
	{
		// Name and intents are checked here as well, so build fails when withName or withIntents
		// was never called.
		this.name = Check.notNull(builder.name, "name");
		this.title = builder.title;
		this.caption = builder.caption;
		this.icon = builder.icon;
		this.intents = Check.notEmpty(builder.intents, "intents");
	}

	public String getName()
	{
		return this.name;
	}

	/**
	 * Optional fields come back as Optional.empty when unset.
	 */
	public Optional<String> getTitle()
	{
		return Optional.ofNullable(this.title);
	}

	public Optional<String> getCaption()
	{
		return Optional.ofNullable(this.caption);
	}

	public Optional<String> getIcon()
	{
		return Optional.ofNullable(this.icon);
	}

	/**
	 * Returns the list given to the builder, not a copy.
	 */
	public List<IntentInfo> getIntents()
	{
		return this.intents;
	}

	public static Builder builder()
	{
		return new Builder();
	}

	static class Builder
	{
		private String name;
		private String title;
		private String caption;
		private String icon;
		private List<IntentInfo> intents;

		public Builder withName(String name)
		{
			this.name = name;
			return this;
		}

		public Builder withTitle(String title)
		{
			this.title = title;
			return this;
		}

		public Builder withCaption(String caption)
		{
			this.caption = caption;
			return this;
		}

		public Builder withIcon(String icon)
		{
			this.icon = icon;
			return this;
		}

		/**
		 * The list is checked at once, so a bad list fails here rather than at build.
		 */
		public Builder withIntents(List<IntentInfo> intents)
		{
			this.intents = Check.notEmpty(intents, "intents");
			return this;
		}

		public AppDefinition build()
		{
			return new AppDefinition(this);
		}
	}
}
