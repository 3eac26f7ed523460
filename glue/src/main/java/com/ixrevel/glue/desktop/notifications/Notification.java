package com.ixrevel.glue.desktop.notifications;

import java.util.concurrent.CompletionStage;

/**
 * A notification ready to be raised.
 */
public interface Notification {

    CompletionStage<?> raise(NotificationSeverity severity);
}
