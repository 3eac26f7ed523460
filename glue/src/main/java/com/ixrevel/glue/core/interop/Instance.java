/*
 * Describes an application instance as an immutable value made through a subclassed Builder, with
 * fixed fields (id, application, user, machine, pid) plus free-form extra attributes. get,
 * forEach, matches and toString all treat the instance as one name-value list. In that list an
 * unset application or pid is left out, and extra entries follow the fixed ones. Equality and
 * hashing use id alone, so two instances with the same id but different users are equal.
 */
package com.ixrevel.glue.core.interop;

import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.Nullable;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;

/**
 * Describes an application instance.
 */
public final class Instance
{
	/**
	 * Marks a pid that was never set; real pids cannot collide with it because withPid rejects
	 * negative values.
	 */
	private static final long NO_PID = -1;
	private final String id;
	@Nullable
	private final String application;
	private final String user;
	private final String machine;
	private final long pid;
	@Nullable
	private final Map<String, Object> extra;

	private Instance(Builder builder)
	{
		this.id = Check.notEmpty(builder.id, "id");
		this.application = builder.application;
		this.user = Check.notNull(builder.user, "user");
		this.machine = Check.notNull(builder.machine, "machine");
		// A pid never set on the builder is a null Long and becomes NO_PID here.
		this.pid = Optional.ofNullable(builder.pid).orElse(NO_PID);
		// Copies extras into a new LinkedHashMap, keeping their insertion order; an empty builder
		// map is stored as null, which isLocal, get and forEach all treat as having no extras.
		this.extra = Check.isEmpty(builder.extra) ? null : new LinkedHashMap<>(builder.extra);
	}

	@Nullable
	public String getApplication()
	{
		return application;
	}

	public String getUser()
	{
		return user;
	}

	public String getMachine()
	{
		return machine;
	}

	@SuppressWarnings(value = {"unused", "SameReturnValue"})
	private Map<String, Object> getExtra()
	{
		return extra;
	}

	public boolean isLocal()
	{
		// With no extras or no "local" key the instance is local; otherwise the stored value is
		// cast to Boolean.
		return extra == null || ((Boolean) extra.getOrDefault("local", true));
	}

	@Override
	public boolean equals(@Nullable Object o)
	{
		if (this == o)
		{
			return true;
		}

		if ((o == null) || (getClass() != o.getClass()))
		{
			return false;
		}

		Instance instance = (Instance) o;
		// Compares id only, to stay consistent with hashCode.
		return Objects.equals(id, instance.id);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(id);
	}

	@Override
	public String toString()
	{
		// Builds {name:value,...} in forEach order; the length check puts a comma before every
		// pair but the first, e.g. {id:a1,machine:m,user:u}.
		StringBuilder builder = new StringBuilder().append('{');
		this.forEach((n, v) ->
					 {
						 if (builder.length() > 1)
						 {
							 builder.append(',');
						 }

						 builder.append(n).append(':').append(v);
					 });

		return builder.append('}').toString();
	}

	@Nullable
	public Object get(String name)
	{
		// Fixed names are answered from fields, and pid reads as null when unset. Builder.with
		// never stores these names as extras, so nothing is shadowed.
		switch (Check.notEmpty(name, "name"))
		{
			case "id":
				return this.id;

			case "application":
				return this.application;

			case "machine":
				return this.machine;

			case "user":
				return this.user;

			case "pid":
				return this.pid == NO_PID ? null : this.pid;

			default:
				// "local" is derived through isLocal, so it reads true even when the extras lack
				// it.
				if ("local".equals(name))
				{
					return this.isLocal();
				}
				return (extra == null) ? null : extra.get(name);
		}
	}

	/**
	 * A null or empty query matches everything. Otherwise each query key must be met by an equal
	 * value among the forEach pairs, and every key must be consumed. For example, {user:u, pid:5}
	 * fails when pid is unset, and it also fails when pid is set, because Integer 5 is not equal
	 * to the Long pid. {local:true} fails unless "local" was stored explicitly as an extra.
	 */
	public boolean matches(@Nullable Map<String, Object> query)
	{
		if ((query == null) || query.isEmpty())
		{
			return true;
		}

		Map<String, Object> fields = new HashMap<>(query);
		// The one-element array lets the lambda update the flag; once it turns false it stays
		// false.
		boolean[] match = {true};
		this.forEach((name, value) ->
					 {
						 if (fields.containsKey(name))
						 {
							 match[0] = match[0] && fields.remove(name, value);
						 }
					 });

		return match[0] && fields.isEmpty();
	}

	/**
	 * Visits pairs in a fixed order: id, application if set, machine, user, pid if set, then
	 * extras in insertion order.
	 */
	public void forEach(BiConsumer<? super String, ? super Object> action)
	{
		action.accept("id", id);
		if (null != application)
		{
			action.accept("application", application);
		}

		action.accept("machine", machine);
		action.accept("user", user);

		if (this.pid != NO_PID)
		{
			action.accept("pid", pid);
		}

		if (null != extra)
		{
			extra.forEach(action);
		}
	}

	/**
	 * Can only be created through a subclass, and the id is fixed when the builder is constructed.
	 */
	public abstract static class Builder
	{
		private final Map<String, Object> extra = new LinkedHashMap<>();
		private final String id;
		@Nullable
		private String application;
		@Nullable
		private String user;
		@Nullable
		private String machine;
		@Nullable
		private Long pid;

		protected Builder(String id)
		{
			this.id = Check.notEmpty(id, "id");
		}

		public Builder withApplication(String application)
		{
			this.application = application;
			return this;
		}

		public Builder withUser(String user)
		{
			this.user = user;
			return this;
		}

		public Builder withMachine(String machine)
		{
			this.machine = machine;
			return this;
		}

		public Builder withPid(long pid)
		{
			this.pid = Check.notNegative(pid, "pid");
			return this;
		}

		/**
		 * Routes known names to their typed setters and stores any other name, including "local",
		 * as an extra; repeating an extra name overwrites the earlier value. "id" is accepted only
		 * when it equals the builder's id.
		 */
		public Builder with(String name, @Nullable Object value)
		{
			switch (Check.notNull(name, "name"))
			{
				case "id":
					if (this.id.equals(value))
					{
						return this;
					}
					throw new IllegalArgumentException("id cannot be changed.");

				case "application":
					// A null application is passed through, leaving the application unset.
					return withApplication(value == null ? null : Check.isString(value, name));

				case "user":
					return withUser(Check.isString(value, name));

				case "machine":
					return withMachine(Check.isString(value, name));

				case "pid":
					// The value must pass Check.isLong, then withPid rejects negatives.
					return withPid(Check.isLong(value, name));

				default:
					extra.put(name, value);
					return this;
			}
		}

		public Instance build()
		{
			Check.notEmpty(id, "id");
			return new Instance(this);
		}
	}
}
