package com.ixrevel.glue.internal.channels;

import com.ixrevel.glue.internal.core.Check;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

/**
 * Identifies what a channel belongs to, e.g. type "swId" and a window id. toString gives
 * "type:id", which ChannelContexts.channelKey(String) parses back.
 */
public final class ChannelKey {
	private final String type;
	private final String id;

	public ChannelKey(String type, String id) {
		this.type = Check.notNull(type, "type");
		this.id = Check.notNull(id, "id");
	}

	/**
	 * The key as sent to the platform: a single entry {type: id}.
	 */
	public Map<String, Object> asMap() {
		return Collections.singletonMap(type, id);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ChannelKey)) {
			return false;
		}
		ChannelKey that = (ChannelKey) o;
		return type.equals(that.type) && id.equals(that.id);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, id);
	}

	@Override
	public String toString() {
		return type + ":" + id;
	}
}
