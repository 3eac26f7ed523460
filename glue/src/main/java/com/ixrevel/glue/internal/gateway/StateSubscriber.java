/*
 * Receives keyed state changes; the bulk defaults forward each entry or key to the single-item
 * methods.
 */
package com.ixrevel.glue.internal.gateway;

import java.util.Map;

public interface StateSubscriber<K, V> {
  default void onAdded(Map<K, V> added) {
    added.forEach(this::onAdded);
  }

  default void onRemoved(Iterable<K> keys) {
    keys.forEach(this::onRemoved);
  }

  void onAdded(K key, V value);

  void onRemoved(K key);
}
