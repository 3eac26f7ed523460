/*
 * Base for interop events that carry a typed source; its Listener.wrap turns a plain Consumer into
 * a listener.
 */
package com.ixrevel.glue.core.interop.event;

import com.ixrevel.glue.core.GlueEvent;

import java.util.function.Consumer;

public abstract class InteropEvent<T> extends GlueEvent<T> {
  protected InteropEvent(T source) {
    super(source);
  }

  public interface Listener<E extends GlueEvent<?>> extends GlueEvent.Listener<E> {
    static <E extends GlueEvent<?>> Listener<E> wrap(final Consumer<E> listener) {
      // A consumer that already implements Listener is returned unwrapped.
      if (listener instanceof Listener) return (Listener<E>) listener;

      return new Listener<E>() {
        @Override
        public void onGlueEvent(E event) {
          listener.accept(event);
        }
      };
    }
  }
}
