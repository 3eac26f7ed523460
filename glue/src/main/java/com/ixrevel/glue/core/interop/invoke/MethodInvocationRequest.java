/*
 * Wraps a ServerMethod in a final field that only the private constructor sets.
 */
package com.ixrevel.glue.core.interop.invoke;

import com.ixrevel.glue.core.interop.ServerMethod;

public class MethodInvocationRequest<T> {
  private final ServerMethod method;

  private MethodInvocationRequest(ServerMethod method) {
    this.method = method;
  }
}
