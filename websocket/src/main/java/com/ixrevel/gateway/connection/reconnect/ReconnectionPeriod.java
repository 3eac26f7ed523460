package com.ixrevel.gateway.connection.reconnect;

/**
 * One wait before a reconnection attempt, used for a number of attempts (negative = unlimited).
 */
public final class ReconnectionPeriod {
    private final long period;
    private final int attempts;

    ReconnectionPeriod(final long period, final int attempts) {
        this.period = period;
        this.attempts = attempts;
    }

    /**
     * In milliseconds.
     */
    public long getPeriod() {
        return this.period;
    }

    int getAttempts() {
        return this.attempts;
    }
}
