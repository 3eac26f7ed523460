/*
 * Holds an application name and a map of custom properties, set once through the constructor or
 * the nested Builder; equality and hashing both use the two fields.
 */
package com.ixrevel.glue.internal.env;

import java.util.Map;
import java.util.Objects;

/**
 * Setup details for application / interop start.
 *
 */
public final class ApplicationConfig {

	private final String name;
	private final Map<String, Object> customProperties;

	/**
	 * Neither argument is checked, so both may be null, and the map is kept as passed rather than
	 * copied, so later changes to it show through getCustomProperties.
	 */
	public ApplicationConfig(final String name, Map<String, Object> customProperties) {
		this.customProperties = customProperties;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Map<String, Object> getCustomProperties() {
		return customProperties;
	}

	@Override
	public String toString() {
		return String.format("ApplicationConfig (name=%s, customProperties=%s)", name, customProperties);
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		final ApplicationConfig that = (ApplicationConfig) o;
		// Objects.equals treats two null names or two null maps as equal; maps compare by content.
		return Objects.equals(name, that.name) &&
				Objects.equals(customProperties, that.customProperties);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, customProperties);
	}

	public static final class Builder {
		private String name;
		private Map<String, Object> customProperties;

		/**
		 * Package-private, so builders can only be created in this package; build passes whatever
		 * was set, null for anything never set.
		 */
		Builder() {
		}

		public Builder withName(final String name) {
			this.name = name;
			return this;
		}

		public Builder withCustomProperties(final Map<String, Object> properties) {
			this.customProperties = properties;
			return this;
		}

		public ApplicationConfig build() {
			return new ApplicationConfig(name, customProperties);
		}
	}

}
