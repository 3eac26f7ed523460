/*
 * Final event for a removed MethodDefinition, built on MethodEvent.Support; its Listener offers
 * forLambda to adapt a Consumer.
 */
package com.ixrevel.glue.core.interop.event;

import com.ixrevel.glue.core.interop.MethodDefinition;

import java.util.function.Consumer;

public final class MethodRemovedEvent<T> extends MethodEvent.Support<T> {
  public MethodRemovedEvent(T source, MethodDefinition method) {
    super(source, method);
  }

  @FunctionalInterface
  public interface Listener<T> extends MethodEvent.Listener<MethodRemovedEvent<T>, T> {
    static <T> Listener<T> forLambda(final Consumer<MethodRemovedEvent<T>> listener) {
      // Any consumer that already is a Listener is cast and returned instead of being wrapped
      // again.
      if (listener instanceof Listener) return (Listener<T>) listener;

      return new Listener<T>() {
        @Override
        public void onGlueEvent(MethodRemovedEvent<T> event) {
          listener.accept(event);
        }
      };
    }
  }
}
