/*
 * A window peer that also gives access to its LocalWindow.
 */
package com.ixrevel.glue.internal.windows;

public interface LocalWindowPeer
    extends InternalWindowPeer
{

    LocalWindow localWindow();
}
