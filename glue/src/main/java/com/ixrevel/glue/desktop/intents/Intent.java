package com.ixrevel.glue.desktop.intents;

import java.util.List;

/**
 * Represents a single intent as an aggregation of the apps or windows
 * that registered for it, providing information about the intent name
 * and the list of all handlers for it.
 */
public interface Intent {
    String getName();

    /**
     * Every app and window that registered for this intent.
     */
    List<IntentHandler> getHandlers();

    @Override
    String toString();
}
