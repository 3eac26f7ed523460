/*
 * Event over a ServerMethod source that satisfies MethodEvent by deriving the method from the
 * source instead of storing it as MethodEvent.Support does.
 */
package com.ixrevel.glue.core.interop.event;

import com.ixrevel.glue.core.interop.MethodDefinition;
import com.ixrevel.glue.core.interop.ServerMethod;

import java.util.function.Consumer;

public abstract class ServerMethodEvent extends InteropEvent<ServerMethod> implements MethodEvent<ServerMethod> {
  protected ServerMethodEvent(ServerMethod method) {
    super(method);
  }

  public MethodDefinition getMethod() {
    // Looked up on each call rather than captured at construction.
    return getSource().getDefinition();
  }

  public interface Listener<E extends ServerMethodEvent>
      extends InteropEvent.Listener<E>,
              MethodEvent.Listener<E, ServerMethod> {
    static <E extends ServerMethodEvent> Listener<E> wrap(final Consumer<E> listener) {
      // A Listener passed in is returned as is; anything else gets a forwarding adapter.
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
