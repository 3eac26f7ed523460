package com.ixrevel.glue.desktop.applications;

import com.ixrevel.glue.core.AsynchronousCloseable;
import com.ixrevel.glue.internal.core.Nullable;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;

/**
 * Provides access to the application manager/directory API.
 */
public interface ApplicationManager {

    /**
     * Obtains a list of all currently available applications that can be launched through {@link #start(String, Map,
     * Map)}
     *
     * @return the list if application details available in the app directory/manager
     */
    Map<String, ApplicationConfiguration> applications();

    /**
     * Obtains a list of the currently running application instances
     *
     * @return the list if running instances
     */
    Collection<ApplicationInstance> instances();

    /**
     * Obtains the {@link ApplicationInstance details} about the current application instance.
     *
     * @return the current instance as an {@link ApplicationInstance} or an empty {@link Optional}
     */
    Optional<ApplicationInstance> myInstance();

    /**
     * Ensures that the application manager is available and is ready for use
     *
     * @return a {@link CompletionStage} that will resolve when the {@link ApplicationManager} is ready
     */
    CompletionStage<ApplicationManager> ready();


    /**
     * Starts a new application instance with the supplied name
     *
     * @param name    the name of the application to start
     * @param context a {@link Map context} that will be used as the application context
     * @param options a {@link Map map} or start options for running the application
     * @return a new created application instance
     */
    CompletionStage<ApplicationInstance> start(String name, Map<String, Object> context, Map<String, Object> options);

    /**
     * Starts a new application instance with the supplied name
     *
     * @param name    the name of the application to start
     * @param context a {@link Map context} that will be used as the application context
     * @return a new created application instance
     */
    default CompletionStage<ApplicationInstance> start(String name, Map<String, Object> context) {
        // Delegates to the three-argument start with Collections.emptyMap() as options, so
        // start(name, ctx) and start(name, ctx, emptyMap()) behave the same. The empty map is
        // immutable, so an implementation must not add to the options it receives.
        return start(name, context, Collections.emptyMap());
    }

    /**
     * Starts a new application instance with the supplied name
     *
     * @param name the name of the application to start
     * @return a new created application instance
     */
    default CompletionStage<ApplicationInstance> start(String name) {
        // Chains through start(name, context) with an empty context, so both context and options
        // arrive as immutable empty maps. Overriding the two-argument overload therefore also
        // changes what this one does.
        return start(name, Collections.emptyMap());
    }

    /**
     * Creates and registers an application instance handler that will be used when the supplied application instances
     * are created
     *
     * @param name    the name of the application as it is being registered in the {@link ApplicationConfiguration}
     *                addressed through {@link #applications()} to be started through {@link #start(String name)} or
     *                {@link #start(String name, Map)}
     * @param handler manages the {@link ApplicationInstance} in which the {@link ApplicationConfiguration} with the
     *                supplied {@code name} will be started
     * @return a {@link CompletionStage} that can be used to unsubscribe the handler if needed
     */
    default CompletionStage<AsynchronousCloseable> registerInstanceHandler(String name,
                                                                            ApplicationInstanceHandler handler) {
        // Passes null as configure, which the three-argument overload accepts as @Nullable, so no
        // inline properties are supplied. Overriding the three-argument method covers both
        // registration paths.
        return registerInstanceHandler(name, null, handler);
    }

    /**
     * Creates and registers an application instance handler that will be used when the supplied application instances
     * are created
     *
     * @param name      the name of the application as it is being registered in the {@link ApplicationConfiguration}
     *                  addressed through {@link #applications()} to be started through {@link #start(String name)} or
     *                  {@link #start(String name, Map)}
     * @param configure inline properties that describe the application instance
     * @param handler   manages the {@link ApplicationInstance} in which the {@link ApplicationConfiguration} with the
     *                  supplied {@code name} will be started
     * @return a {@link CompletionStage} that can be used to unsubscribe the handler if needed
     */
    CompletionStage<AsynchronousCloseable> registerInstanceHandler(String name,
                                                                   @Nullable Consumer<ApplicationConfiguration.Builder> configure,
                                                                   ApplicationInstanceHandler handler);


    /**
     * Registers an application instance that is already running with the supplied name
     *
     * @param name      the name of the application to start
     * @param context   a {@link Map} that will be used as the application context
     * @param configure inline properties that describe the application instance
     * @return a newly created {@link ApplicationInstance}
     */
    CompletionStage<ApplicationInstance> registerInstance(String name,
                                                          @Nullable Map<String, Object> context,
                                                          @Nullable Consumer<ApplicationConfiguration.Builder> configure);

    /**
     * Registers a handler for shutting down
     *
     * @param handler the {@link ShuttingDownHandler handler} called when this client is about to be shut down
     * @return a handler to unregister the registered handler
     */
    CompletionStage<AsynchronousCloseable> registerShuttingDownHandler(ShuttingDownHandler handler);

    /**
     * Asks all instances handlers to shutdown
     *
     * @param request the shutting down request specifying go restart or not, autoSave and UI
     * @return true if allowed, false otherwise
     */
    CompletionStage<Boolean> shutdown(ShutdownRequest request);
}
