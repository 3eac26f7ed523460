/*
 * A Window that also exposes the peer object standing behind it.
 */
package com.ixrevel.glue.internal.windows;

import com.ixrevel.glue.desktop.windows.Window;

public interface InternalWindow
    extends Window
{

    InternalWindowPeer peer();
}
