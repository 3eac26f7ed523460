package com.ixrevel.glue.internal;

import com.ixrevel.gateway.connection.GatewayConnection;
import com.ixrevel.glue.Glue;
import com.ixrevel.glue.internal.core.Nullable;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import reactor.core.scheduler.Scheduler;

/**
 * Defines conveniency methods to access the internal components of Glue.
 */
public interface InternalContext {
    /**
     * Returns the name of this application.
     *
     * @return the name of this application.
     */
    String getApplication();

    /**
     * Returns the current gateway connection.
     *
     * @return the current gateway connection.
     */
    GatewayConnection getConnection();

    /**
     * Returns the scheduler used to schedule the notifications posted by the connection.
     *
     * @return the scheduler used to schedule the notifications posted by the connection.
     */
    Scheduler getScheduler();

    /**
     * Returns the listener responsible for handling shutdown requests from the launcher.
     *
     * @return the shutdown request listener
     */
    @Nullable
    Consumer<Glue> getShutdownRequestListener();

    /**
     * Returns the instance id of this application, if any.
     *
     * @return the instance id of this application, if any.
     */
    Optional<String> getInstanceId();

    /**
     * Returns true if this application runs in a Citrix environment.
     * @return true if this application runs in a Citrix environment.
     */
    boolean isCitrix();

    /**
     * Notifies the launcher that the current application instance is ready.
     *
     * @return a future that will be completed once the notification has been sent.
     */
    CompletableFuture<Void> applicationReady();
}
