/*
 * Maps each ACS event name to a constant; toString gives the name back, so
 * fromString(e.toString()) returns e.
 */
package com.ixrevel.glue.internal.acs;

import java.util.Arrays;

enum OnEvent {
    BRANCH_CHANGED("OnBranchChanged"),
    /**
     * The event name is plural, unlike the constant name.
     */
    BRANCH_MODIFIED("OnBranchesModified"),
    APPLICATION_ADDED("OnApplicationAdded"),
    APPLICATION_REMOVED("OnApplicationRemoved"),
    APPLICATION_CHANGED("OnApplicationChanged"),
    APPLICATION_READY("OnApplicationReady"),
    APPLICATION_STARTED("OnApplicationStarted"),
    APPLICATION_REGISTERED("OnApplicationRegistered"),
    APPLICATION_AGM_SERVER_READY("OnApplicationAgmServerReady"),
    APPLICATION_UPDATED("OnApplicationUpdated"),
    APPLICATION_STOPPED("OnApplicationStopped"),
    APPLICATION_START_FAILED("OnApplicationStartFailed");

    private final String eventName;

    OnEvent(String eventName) {
        this.eventName = eventName;
    }

    /**
     * Linear, case-sensitive match on the name, so "OnApplicationStopped" gives
     * APPLICATION_STOPPED; null throws NullPointerException and an unmatched name throws
     * IllegalArgumentException.
     */
    public static OnEvent fromString(String eventName) {
        if (eventName == null) throw new NullPointerException("eventName parameter cannot be null.");
        return Arrays.stream(values())
                .filter(event -> event.eventName.equals(eventName)).findAny()
                .orElseThrow(() -> new IllegalArgumentException("unknown event:" + eventName));
    }

    @Override
    public String toString() {
        return eventName;
    }
}
