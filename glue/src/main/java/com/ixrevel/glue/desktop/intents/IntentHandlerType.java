package com.ixrevel.glue.desktop.intents;

/**
 * An enum, defining a type of an {@link IntentHandler} - either an app or an instance
 */
public enum IntentHandlerType {
    APPLICATION("app"),
    INSTANCE("instance");

    private final String type;

    IntentHandlerType(String type) {
        this.type = type;
    }

    /**
     * Returns the lowercase label, "app" or "instance", not the constant name. Use name() to get
     * APPLICATION or INSTANCE.
     */
    @Override
    public String toString() {
        return type;
    }
}
