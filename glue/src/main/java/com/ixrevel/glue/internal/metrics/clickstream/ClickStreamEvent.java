/*
 * Holds one click or text-submission record between capture and publishing.
 * ClickStreamPublisher.createClickStreamEvent sets every field from an AWT component and event
 * data, and clickStreamMetric then reads them into nested value maps. Nothing here validates the
 * values: clickStreamMetric only requires the event and its eventType to be non-null.
 */
package com.ixrevel.glue.internal.metrics.clickstream;

/**
 * Mutable carrier filled by createClickStreamEvent and read once by clickStreamMetric.
 * targetClassName, targetIdentity, targetComponentType and targetTextOrHref become
 * target.className, id, type and href; componentName and additionalEventData become details.name
 * and details.eventData.
 */
class ClickStreamEvent {

    /**
     * Its name() becomes the top-level type value; clickStreamMetric checks it with Check.notNull
     * before publishing.
     */
    private ClickStreamEventType eventType;

    /**
     * The containing window's name, or that window's simple class name, or the component's own
     * simple class name when it has no window.
     */
    private String targetClassName;

    /**
     * System.identityHashCode of the component, so repeated events on the same object carry the
     * same id.
     */
    private int targetIdentity;

    private String targetComponentType;

    private String targetTextOrHref;

    /**
     * The button label for clicks, or a sentence describing how text was submitted.
     */
    private Object additionalEventData;

    private String componentName;

     String getTargetClassName() {
        return targetClassName;
    }

     void setTargetClassName(String targetClassName) {
        this.targetClassName = targetClassName;
    }

     int getTargetIdentity() {
        return targetIdentity;
    }

     void setTargetIdentity(int targetIdentity) {
        this.targetIdentity = targetIdentity;
    }

     String getTargetComponentType() {
        return targetComponentType;
    }

     void setTargetComponentType(String targetComponentType) {
        this.targetComponentType = targetComponentType;
    }

     String getTargetTextOrHref() {
        return targetTextOrHref;
    }

     void setTargetTextOrHref(String targetTextOrHref) {
        this.targetTextOrHref = targetTextOrHref;
    }

     ClickStreamEventType getEventType() {
        return eventType;
    }

     void setEventType(ClickStreamEventType eventType) {
        this.eventType = eventType;
    }

     Object getAdditionalEventData() {
        return additionalEventData;
    }

     void setAdditionalEventData(Object additionalEventData) {
        this.additionalEventData = additionalEventData;
    }

     String getComponentName() {
        return componentName;
    }

     void setComponentName(String componentName) {
        this.componentName = componentName;
    }
}
