package com.ixrevel.glue.internal.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map helpers. Unlike Map.of, the maps built here accept null values and are mutable.
 */
public final class Maps {

	private Maps() {
	}

	public static <K, V> Map<K, V> of(K k1, V v1, K k2, V v2) {
		Map<K, V> map = new LinkedHashMap<>();
		map.put(k1, v1);
		map.put(k2, v2);
		return map;
	}
}
