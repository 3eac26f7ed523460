/*
 * Event carrying a source and the MethodDefinition that was added, stored by MethodEvent.Support;
 * its Listener can be a lambda or wrapped from a Consumer.
 */
package com.ixrevel.glue.core.interop.event;

import com.ixrevel.glue.core.interop.MethodDefinition;

import java.util.function.Consumer;

public class MethodAddedEvent<T> extends MethodEvent.Support<T> {
  public MethodAddedEvent(T source, MethodDefinition method) {
    super(source, method);
  }

  @FunctionalInterface
  public interface Listener<T> extends MethodEvent.Listener<MethodAddedEvent<T>, T> {
    static <T> Listener<T> wrap(final Consumer<MethodAddedEvent<T>> listener) {
      // Returns an existing Listener unchanged instead of nesting adapters.
      if (listener instanceof Listener) return (Listener<T>) listener;

      return new Listener<T>() {
        @Override
        public void onGlueEvent(MethodAddedEvent<T> event) {
          listener.accept(event);
        }
      };
    }
  }
}
