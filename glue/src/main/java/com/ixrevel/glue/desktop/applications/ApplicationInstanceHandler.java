package com.ixrevel.glue.desktop.applications;

/**
 * Callback instance handler used to bind a custom logic when an application instance that corresponds to the
 * {@link ApplicationConfiguration#getName() application configuration} is represented and made available through the
 * {@link ApplicationManager}...for example it can be used to keep track of received application instances in order to
 * close/modify them in the future.
 */
@FunctionalInterface
public interface ApplicationInstanceHandler {
    /**
     * Called with each instance of the application the handler was registered for. Keep the
     * instance if it must be closed or changed later.
     */
    void onInstanceStarted(ApplicationInstance instance);
}
