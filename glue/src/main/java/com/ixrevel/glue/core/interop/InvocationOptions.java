/*
 * Immutable invocation settings created only through builder(): a timeout and an InvocationType,
 * which default to Duration.ZERO and ASYNC when their setters are not called.
 */
package com.ixrevel.glue.core.interop;

import com.ixrevel.glue.internal.core.Check;

import java.time.Duration;

public final class InvocationOptions
{
	private final Duration invocationTimeout;
	private final InvocationType invocationType;

	private InvocationOptions(Builder builder)
	{
		this.invocationTimeout = builder.invocationTimeout;
		this.invocationType = builder.invocationType;
	}

	public static Builder builder()
	{
		return new Builder();
	}

	public Duration getInvocationTimeout()
	{
		return invocationTimeout;
	}

	public InvocationType getInvocationType()
	{
		return invocationType;
	}

	public static final class Builder
	{
		private Duration invocationTimeout = Duration.ZERO;
		private InvocationType invocationType = InvocationType.ASYNC;

		private Builder()
		{
		}

		public Builder invocationTimeout(Duration timeout)
		{
			// Null and negative durations are rejected; zero is allowed and is the default.
			this.invocationTimeout = Check.notNullOrNegative(timeout, "timeout");
			return this;
		}

		public Builder invocationType(InvocationType type)
		{
			// Null is rejected, so every built options object carries a type.
			this.invocationType = Check.notNull(type, "type");
			return this;
		}

		public InvocationOptions build()
		{
			// Reads the builder's current values, so one builder can produce several options
			// objects that differ if setters are called between builds.
			return new InvocationOptions(this);
		}
	}
}
