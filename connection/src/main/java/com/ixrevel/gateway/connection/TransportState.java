package com.ixrevel.gateway.connection;

/**
 * Constant order fixes ordinal() and compareTo results, so reordering changes them.
 */
public enum TransportState {
    Unknown,
    Pending,
    Connected,
    Disconnected,
    Closing,
    Closed
}
