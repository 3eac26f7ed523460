/*
 * Kinds of user action recorded in the click stream.
 */
package com.ixrevel.glue.internal.metrics.clickstream;

enum ClickStreamEventType {
    MOUSE_CLICKED,
    KEY_PRESSED
}
