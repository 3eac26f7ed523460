package com.ixrevel.glue.core.interop;

import com.ixrevel.glue.core.AsynchronousCloseable;

/**
 * Used to unregister a method identified by a {@link MethodDefinition}. In order to unregister the method, the user
 * must call {@link #close()}.
 */
public interface MethodRegistration extends AsynchronousCloseable
{
}
