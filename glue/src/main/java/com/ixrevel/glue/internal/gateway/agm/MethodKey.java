/*
 * Identifies a method by its hosting server and an optional method id and works as a map key:
 * equals and hashCode cover both fields, so two keys with the same server and no method id are
 * equal.
 */
package com.ixrevel.glue.internal.gateway.agm;

import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.Nullable;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public final class MethodKey {

	private final String serverId;
	@Nullable
	private final String methodId;

	/**
	 * serverId goes through Check.notNull, while methodId may stay null and is wrapped in an
	 * Optional by methodId().
	 */
	private MethodKey(final String serverId, @Nullable final String methodId) {
		this.serverId = Check.notNull(serverId, "serverId");
		this.methodId = methodId;

	}

	public static MethodKey of(final String serverId, @Nullable final String methodId) {
		return new MethodKey(serverId, methodId);
	}

	public String serverId() {
		return serverId;
	}

	public Optional<String> methodId() {
		return Optional.ofNullable(methodId);
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		final MethodKey methodKey = (MethodKey) o;
		return serverId.equals(methodKey.serverId) &&
				Objects.equals(methodId, methodKey.methodId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(serverId, methodId);
	}

	@Override
	public String toString() {
		// A missing method id prints as the text null, e.g. null@srv for MethodKey.of("srv",
		// null).
		return methodId + "@" + serverId;
	}

	public InvocationArgs invokeWith(final Map<String, Object> arg) {
		return new InvocationArgs(this, arg);
	}
}
