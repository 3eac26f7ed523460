/*
 * Final ServerMethodEvent whose source is the removed ServerMethod; getMethod yields its
 * definition.
 */
package com.ixrevel.glue.core.interop.event;

import com.ixrevel.glue.core.interop.ServerMethod;

public final class ServerMethodRemovedEvent extends ServerMethodEvent {
  public ServerMethodRemovedEvent(ServerMethod method) {
    super(method);
  }
}
