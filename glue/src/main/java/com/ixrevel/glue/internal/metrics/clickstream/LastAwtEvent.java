/*
 * Remembers the previous mouse click or key press for one listener: the component last clicked,
 * the event type and its details. Only the listener lambda in ClickStreamPublisher reads or writes
 * it.
 */
package com.ixrevel.glue.internal.metrics.clickstream;

import java.awt.Component;

class LastAwtEvent {

    private Component componentOnFocus;

    private ClickStreamEventType eventType;

    /**
     * The button label after a click, or the key code as a decimal string after a key press.
     */
    private String eventDetails;

     Component getComponentOnFocus() {
        return componentOnFocus;
    }

     void setComponentOnFocus(Component componentOnFocus) {
        this.componentOnFocus = componentOnFocus;
    }

     ClickStreamEventType getEventType() {
        return eventType;
    }

     void setEventType(ClickStreamEventType eventType) {
        this.eventType = eventType;
    }

     String getEventDetails() {
        return eventDetails;
    }

     void setEventDetails(String eventDetails) {
        this.eventDetails = eventDetails;
    }
}
