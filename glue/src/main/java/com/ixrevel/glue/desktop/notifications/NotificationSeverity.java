/*
 * Three severity levels with which a notification is raised, LOW through HIGH.
 */
package com.ixrevel.glue.desktop.notifications;

public enum NotificationSeverity {
    LOW,
    MEDIUM,
    HIGH
}
