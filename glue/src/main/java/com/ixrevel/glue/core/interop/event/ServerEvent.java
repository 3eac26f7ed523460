/*
 * Base for events whose source is a server Instance, read back through getServer.
 */
package com.ixrevel.glue.core.interop.event;

import com.ixrevel.glue.core.interop.Instance;

public abstract class ServerEvent extends InteropEvent<Instance> {
  public ServerEvent(Instance server) {
    super(server);
  }

  public Instance getServer() {
    return super.getSource();
  }
}
