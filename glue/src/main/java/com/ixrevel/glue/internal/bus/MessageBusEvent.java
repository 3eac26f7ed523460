/*
 * Immutable pair of a bus message's payload and its publisher's properties, as handed to bus
 * handlers. Either part may be null; the one-argument constructor leaves the source null.
 */
package com.ixrevel.glue.internal.bus;

import com.ixrevel.glue.core.bus.BusEvent;
import com.ixrevel.glue.internal.core.Nullable;

import java.util.Map;

final class MessageBusEvent<T> implements BusEvent<T> {

	@Nullable
	private final T data;

	@Nullable
	private final Map<String, Object> source;

	public MessageBusEvent(@Nullable T data) {
		this(data, null);
	}

	public MessageBusEvent(@Nullable T data, @Nullable Map<String, Object> source) {
		this.data = data;
		this.source = source;
	}

	@Override
	public T getData() {
		return data;
	}

	@Override
	public Map<String, Object> getSource() {
		return source;
	}

	@Override
	public String toString() {
		return "MessageBusEvent{" +
				"data=" + data +
				", source=" + source +
				'}';
	}
}
