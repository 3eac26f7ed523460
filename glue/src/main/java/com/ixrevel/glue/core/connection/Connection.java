package com.ixrevel.glue.core.connection;

import com.ixrevel.glue.core.AsynchronousCloseable;

import java.util.concurrent.CompletionStage;

/**
 * Manages a connection to Glue Data Fabric.
 *
 * @see ConnectionEvent
 */
public interface Connection
{
	/**
	 * Determines if there is an active connection to Glue Data Fabric.
	 *
	 * @return {@code true} if connected; otherwise {@code false}
	 */
	boolean isConnected();

	/**
	 * Subscribes a {@code listener} for changes in connection state, if such changes occur.
	 *
	 * @param listener the callback
	 * @return a {@linkplain AsynchronousCloseable Closeable} to cancel the subscription.
	 * @see ConnectionEvent
	 */
	CompletionStage<AsynchronousCloseable> subscribe(ConnectionListener listener);
}
