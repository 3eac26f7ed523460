/*
 * Carries what an instance starts with: its application config, configuration options, a free-form
 * context map and an optional gateway URL and token. Fields are set once through the constructor
 * without checks, and toString masks the token.
 */
package com.ixrevel.glue.internal.env;

import com.ixrevel.glue.internal.core.Nullable;
import com.ixrevel.sticky.config.Options;

import java.util.Map;
import java.util.Objects;

/**
 * Setup details for interop start.
 *
 */
public class StartingContext {

	private final ApplicationConfig appConfig;
	private final Options options;
	private final Map<String, Object> context;

	private final String gwToken;
	private final String gwUrl;

	/**
	 * gwUrl comes before gwToken, and since both are Strings, swapped arguments compile without
	 * error.
	 */
	public StartingContext(final ApplicationConfig appConfig, final Options swOptions,
						   final Map<String, Object> context, final String gwUrl, final String gwToken) {
		this.appConfig = appConfig;
		this.options = swOptions;
		this.context = context;
		this.gwUrl = gwUrl;
		this.gwToken = gwToken;
	}

	public ApplicationConfig getAppConfig() {
		return appConfig;
	}

	public Options getOptions() {
		return options;
	}

	/**
	 * May be null, since the constructor stores whatever map is passed.
	 */
	@Nullable
	public Map<String, Object> getContext() {
		return context;
	}

	public String getGwToken() {
		return gwToken;
	}

	public String getGwUrl() {
		return gwUrl;
	}

	@Override
	public String toString() {
		// The token is a credential, so only whether one is set is shown.
		return String.format("StartingContext{config='%s',options='%s',context='%s',url='%s',token='%s'}", appConfig, options, context, gwUrl, gwToken == null ? null : "***");
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		final StartingContext that = (StartingContext) o;
		// Equality uses options, context, token and URL; hashCode hashes the same four fields, so
		// equal objects hash alike.
		return Objects.equals(options, that.options) &&
				Objects.equals(context, that.context) &&

				Objects.equals(gwToken, that.gwToken) &&
				Objects.equals(gwUrl, that.gwUrl);
	}

	@Override
	public int hashCode() {
		return Objects.hash(options, context, gwToken, gwUrl);
	}
}
