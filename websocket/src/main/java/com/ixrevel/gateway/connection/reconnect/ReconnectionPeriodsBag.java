package com.ixrevel.gateway.connection.reconnect;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands out the waits between reconnection attempts. Each configuration entry is
 * "attempts:periodMs", or just "periodMs" for unlimited attempts; entries are used in order and
 * getNext() gives null once all attempts are used. A null configuration retries forever every
 * DEFAULT_PERIOD ms. reset() starts again from the first entry.
 */
public final class ReconnectionPeriodsBag {
    private static final long DEFAULT_PERIOD = 1000;
    private final List<ReconnectionPeriod> periods = new ArrayList<>();
    private int index;
    private int used;

    public synchronized void initialize(final String[] configuration) {
        this.periods.clear();
        if (configuration == null) {
            this.periods.add(new ReconnectionPeriod(DEFAULT_PERIOD, -1));
        } else {
            for (final String entry : configuration) {
                final int colon = entry.indexOf(':');
                final long period = Long.parseLong(entry.substring(colon + 1).trim());
                this.periods.add(new ReconnectionPeriod(period, colon < 0 ? -1 : Integer.parseInt(entry.substring(0, colon).trim())));
            }
        }
        reset();
    }

    public synchronized ReconnectionPeriod getNext() {
        while (this.index < this.periods.size()) {
            final ReconnectionPeriod period = this.periods.get(this.index);
            if (period.getAttempts() < 0 || this.used < period.getAttempts()) {
                this.used++;
                return period;
            }
            this.index++;
            this.used = 0;
        }
        return null;
    }

    public synchronized void reset() {
        this.index = 0;
        this.used = 0;
    }
}
