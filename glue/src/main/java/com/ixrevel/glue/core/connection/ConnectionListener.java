package com.ixrevel.glue.core.connection;

/**
 * Listens for connection related events.
 *
 * @see Connection#subscribe(ConnectionListener)
 */
@FunctionalInterface
public interface ConnectionListener
{
	/**
	 * Called when the connection state changes.
	 *
	 * @param event the event
	 */
	void onConnectionEvent(ConnectionEvent event);
}
