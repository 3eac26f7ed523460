package com.ixrevel.glue.desktop.notifications;

import java.util.function.Consumer;

/**
 * Creates notifications that are raised through the platform's notification service.
 */
public interface Notifications {

    /**
     * Builds a notification of the given type; nothing is sent until it is raised.
     */
    Notification create(String type, Consumer<NotificationOptions.Builder> options);
}
