/*
 * Contract for events tied to one MethodDefinition; Support keeps the method beside the source
 * passed up to InteropEvent.
 */
package com.ixrevel.glue.core.interop.event;

import com.ixrevel.glue.core.interop.MethodDefinition;

public interface MethodEvent<T> {
  T getSource();

  /**
   * The method related to this event.
   * @return the related method
   */
  MethodDefinition getMethod();

  /**
   * E must be both an InteropEvent and a MethodEvent over the same source type T.
   */
  interface Listener<E extends InteropEvent<T> & MethodEvent<T>, T> extends InteropEvent.Listener<E> {}

  abstract class Support<T> extends InteropEvent<T> implements MethodEvent<T> {
    private final MethodDefinition method;

    protected Support(T source, MethodDefinition method) {
      super(source);
      this.method = method;
    }

    public MethodDefinition getMethod() {
      return method;
    }
  }
}
