/*
 * Final ServerMethodEvent whose source is the added ServerMethod; its definition serves as
 * getMethod.
 */
package com.ixrevel.glue.core.interop.event;

import com.ixrevel.glue.core.interop.ServerMethod;

public final class ServerMethodAddedEvent extends ServerMethodEvent {
  public ServerMethodAddedEvent(ServerMethod method) {
    super(method);
  }
}
