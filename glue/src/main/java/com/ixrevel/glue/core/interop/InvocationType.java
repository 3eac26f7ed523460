/*
 * Invocation modes an InvocationOptions can carry; its builder starts with ASYNC.
 */
package com.ixrevel.glue.core.interop;

public enum InvocationType
{
	ASYNC, FIRE_AND_FORGET
}
