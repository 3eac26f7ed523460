/*
 * Describes a peer by an id, an identity map and a metadata map, and compares by value over all
 * three fields.
 */
package com.ixrevel.glue.internal.gateway.agm;

import com.ixrevel.glue.internal.core.Check;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public final class PeerData {

	private final String id;
	private final Map<String, Object> identity;
	private final Map<String, Object> metadata;

	public PeerData(final String id, final Map<String, Object> identity, final Map<String, Object> metadata) {
		// id must pass Check.notEmpty and identity Check.notNull; a null metadata map becomes an
		// empty map, so metadata() never returns null and such a peer equals one built with an
		// empty map.
		this.id = Check.notEmpty(id, "id");
		this.identity = Check.notNull(identity, "identity");
		this.metadata = Optional.ofNullable(metadata).orElseGet(Collections::emptyMap);
	}

	public String id() {
		return id;
	}

	public Map<String, Object> identity() {
		return identity;
	}

	public Map<String, Object> metadata() {
		return metadata;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		final PeerData that = (PeerData) o;
		return Objects.equals(id, that.id) &&
				Objects.equals(identity, that.identity) &&
				Objects.equals(metadata, that.metadata);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, identity, metadata);
	}

	@Override
	public String toString() {
		// Renders as {id:'p1', identity:{...}, metadata:{...}}.
		return "{" +
				"id:'" + id + '\'' +
				", identity:" + identity +
				", metadata:" + metadata +
				'}';
	}
}
