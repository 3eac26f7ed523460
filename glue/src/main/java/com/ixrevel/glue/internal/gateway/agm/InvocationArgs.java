/*
 * Pairs a call target, a MethodKey of a server id and an optional method id, with the argument map
 * passed to the invocation.
 */
package com.ixrevel.glue.internal.gateway.agm;

import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.Nullable;

import java.util.Map;

public final class InvocationArgs {

	public static InvocationArgs of(final String serverId, @Nullable final String methodId, final Map<String, Object> arg) {
		return new InvocationArgs(MethodKey.of(serverId, methodId), arg);
	}

	private final MethodKey target;
	private final Map<String, Object> arg;

	/**
	 * Package-private, so other callers build instances through of or MethodKey.invokeWith; both
	 * target and arg go through Check.notNull.
	 */
	InvocationArgs(final MethodKey target, final Map<String, Object> arg) {
		this.target = Check.notNull(target, "target");
		this.arg = Check.notNull(arg, "arg");
	}

	public MethodKey target() {
		return target;
	}

	public Map<String, Object> arg() {
		return arg;
	}

	String serverId() {
		return target.serverId();
	}

	@Nullable
	String methodId() {
		return target.methodId().orElse(null);
	}
}
