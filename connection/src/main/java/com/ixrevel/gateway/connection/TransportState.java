/*
 * Lists the transport's lifecycle states, declared in order from Unknown to Closed.
 */
package com.ixrevel.gateway.connection;

public enum TransportState {
    Unknown,
    Pending,
    Connected,
    Disconnected,
    Closing,
    Closed
}
