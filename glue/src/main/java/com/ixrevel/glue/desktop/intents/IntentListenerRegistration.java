package com.ixrevel.glue.desktop.intents;

import com.ixrevel.glue.core.AsynchronousCloseable;

/**
 * The registration object returned from an {@link Intents#addIntentListener(IntentListenerRequest, IntentContextHandler) intent listener}
 */
public interface IntentListenerRegistration extends AsynchronousCloseable {
}
