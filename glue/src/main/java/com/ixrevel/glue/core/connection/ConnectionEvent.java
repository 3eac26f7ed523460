package com.ixrevel.glue.core.connection;

/**
 * Represents the event of a connection state change.
 *
 * @see Connection
 */
public interface ConnectionEvent
{
	/**
	 * Determined if Glue Data Fabric is connected.
	 *
	 * @return {@code true} if Glue Data Fabric is connected, otherwise {@code false}.
	 */
	boolean isConnected();

	/**
	 * Gets the name or an identifier of the connection state change.
	 *
	 * @return a string representation of the event state.
	 */
	String name();

	/**
	 * Gets the reason for the change of the connection state.
	 *
	 * @return the reason for the state change or {@code null} if the reason is not given.
	 */
	String reason();
}
