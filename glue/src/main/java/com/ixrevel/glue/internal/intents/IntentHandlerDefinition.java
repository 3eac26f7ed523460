/*
 * Immutable description of one intent handler. It holds the owning application's name, title,
 * optional description and icon, the handler type and an optional instance id. It also holds the
 * intent name, an optional display name, the context types and an optional result type. A Builder
 * from builder(intent, type) fixes the intent name and type and collects the rest through its
 * setters; build passes it to the constructor, which checks the required fields again.
 */
package com.ixrevel.glue.internal.intents;

import com.ixrevel.glue.desktop.intents.IntentHandler;
import com.ixrevel.glue.desktop.intents.IntentHandlerType;
import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.Nullable;

import java.util.Collections;
import java.util.List;

final class IntentHandlerDefinition implements IntentHandler
{
	private final String applicationName;
	private final String applicationTitle;

	@Nullable
	private final String applicationDescription;

	@Nullable
	private final String applicationIcon;

	private final IntentHandlerType type;

	@Nullable
	private final String instanceId;

	private final String name;

	@Nullable
	private final String displayName;

	@Nullable
	private final String resultType;

	private final List<String> contextTypes;

	/**
	 * Takes the builder directly. The required fields are application name and title, type, name
	 * and context types, and each is checked here even if its setter was never called.
	 */
	IntentHandlerDefinition(Builder builder)
	{
		this.applicationName = Check.notNull(builder.applicationName, "applicationName");
		this.applicationTitle = Check.notNull(builder.applicationTitle, "applicationTitle");
		this.applicationDescription = builder.applicationDescription;
		this.applicationIcon = builder.applicationIcon;
		this.type = Check.notNull(builder.type, "type");
		this.name = Check.notNull(builder.name, "name");
		this.displayName = builder.displayName;
		this.contextTypes = Check.notNull(builder.contextTypes, "contextTypes");
		this.resultType = builder.resultType;
		this.instanceId = builder.instanceId;

		// An INSTANCE handler must name its instance. For example, builder("ShowChart", INSTANCE)
		// with name and title set but without withInstanceId reaches build and throws
		// IllegalArgumentException here; other types may leave instanceId null.
		if (this.type == IntentHandlerType.INSTANCE && this.instanceId == null)
		{
			throw new IllegalArgumentException("instanceId must not be null for handler of type instance");
		}
	}

	@Override
	public String getApplicationName()
	{
		return applicationName;
	}

	@Override
	public String getApplicationTitle()
	{
		return applicationTitle;
	}

	@Nullable
	@Override
	public String getApplicationDescription()
	{
		return applicationDescription;
	}

	@Nullable
	@Override
	public String getApplicationIcon()
	{
		return applicationIcon;
	}

	@Override
	public IntentHandlerType getType()
	{
		return type;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Nullable
	@Override
	public String getDisplayName()
	{
		return displayName;
	}

	@Nullable
	@Override
	public String getInstanceId()
	{
		return instanceId;
	}

	@Override
	public List<String> getContextTypes()
	{
		// Returns the list given to the builder, or the builder's empty default when none was set.
		return contextTypes;
	}

	@Nullable
	@Override
	public String getResultType()
	{
		return resultType;
	}

	@Override
	public String toString()
	{
		return "IntentHandler{" +
				"applicationName='" + applicationName + '\'' +
				", applicationTitle='" + applicationTitle + '\'' +
				", applicationDescription='" + applicationDescription + '\'' +
				", applicationIcon='" + applicationIcon + '\'' +
				", type=" + type +
				", instanceId='" + instanceId + '\'' +
				", displayName='" + displayName + '\'' +
				", contextTypes=" + contextTypes +
				", resultType='" + resultType + '\'' +
				'}';
	}

	/**
	 * The intent argument becomes the handler's name.
	 */
	public static Builder builder(String intent, IntentHandlerType type)
	{
		return new Builder(intent, type);
	}

	/**
	 * Setters for required values reject null right away; setters marked Nullable accept null and
	 * clear the value.
	 */
	static class Builder
	{
		private final String name;
		private final IntentHandlerType type;

		private String applicationName;
		private String applicationTitle;
		private String applicationDescription;
		private String applicationIcon;
		private String displayName;
		private String instanceId;

		/**
		 * Defaults to an empty list, so context types may be left unset.
		 */
		private List<String> contextTypes = Collections.emptyList();
		private String resultType;

		private Builder(String name, IntentHandlerType type)
		{
			this.name = Check.notNull(name, "name");
			this.type = Check.notNull(type, "type");
		}

		Builder withApplicationName(String applicationName)
		{
			this.applicationName = Check.notNull(applicationName, "applicationName");
			return this;
		}

		public Builder withApplicationTitle(String applicationTitle)
		{
			this.applicationTitle = Check.notNull(applicationTitle, "applicationTitle");
			return this;
		}

		public Builder withApplicationDescription(@Nullable String applicationDescription)
		{
			this.applicationDescription = applicationDescription;
			return this;
		}

		public Builder withApplicationIcon(@Nullable String applicationIcon)
		{
			this.applicationIcon = applicationIcon;
			return this;
		}

		public Builder withInstanceId(String instanceId)
		{
			this.instanceId = Check.notNull(instanceId, "instanceId");
			return this;
		}

		public Builder withDisplayName(@Nullable String displayName)
		{
			this.displayName = displayName;
			return this;
		}

		public Builder withContextTypes(List<String> contextTypes)
		{
			this.contextTypes = Check.notNull(contextTypes, "contextTypes");
			return this;
		}

		public Builder withResultType(@Nullable String resultType)
		{
			this.resultType = resultType;
			return this;
		}

		public IntentHandlerDefinition build()
		{
			return new IntentHandlerDefinition(this);
		}
	}
}
