/*
 * An invocation outcome that is itself a response and also iterates over responses, tagged SINGLE,
 * MULTI or EMPTY.
 */
package com.ixrevel.glue.core.interop.invoke;

import java.util.Iterator;

public interface MethodInvocationResult<T> extends MethodInvocationResponse<T>, Iterable<MethodInvocationResponse<T>> {
  Type getType();

  /**
   * False for both SINGLE and EMPTY.
   */
  default boolean hasMultipleResponses() {
    return getType() == Type.MULTI;
  }

  @Override
  Iterator<MethodInvocationResponse<T>> iterator();

  enum Type {
    SINGLE,
    MULTI,
    EMPTY
  }
}
