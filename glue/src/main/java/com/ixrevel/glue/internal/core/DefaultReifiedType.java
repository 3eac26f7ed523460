/*
 * Holds a reflective Type exactly as passed and hands it back through getType.
 */
package com.ixrevel.glue.internal.core;

import com.ixrevel.glue.core.ReifiedType;

import java.lang.reflect.Type;

public class DefaultReifiedType<T> implements ReifiedType<T> {

	private final Type type;

	public DefaultReifiedType(final Type type) {
		this.type = type;
	}

	@Override
	public Type getType() {
		return type;
	}
}
