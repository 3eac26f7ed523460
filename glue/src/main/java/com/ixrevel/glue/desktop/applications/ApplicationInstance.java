package com.ixrevel.glue.desktop.applications;

import com.ixrevel.glue.core.AsynchronousCloseable;
import com.ixrevel.glue.core.interop.Instance;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletionStage;

/**
 * A local representation of an application instance registered or already added in the desktop manager.
 * <p>
 * In addition this class can be used to close an application instance
 */
public interface ApplicationInstance extends AsynchronousCloseable {
    /**
     * The application name modelled in the app directory
     *
     * @return the name of the application associated with this instance
     */
    String getName();

    /**
     * Gets the configuration for the {@link #getName() application} that gave birth to this instance
     *
     * @return the application configuration
     */
    Map<String, Object> getConfiguration();

    /**
     * Returns the current unique application instance identifier. The identifier itself does not necessary guarantees the
     * instance to be available or up-running but can be used to ensure/identify the instance itself if necessary
     *
     * @return the current glue instance identifier or the future one while the instance is starting
     */
    String getId();

    /**
     * When the application this instance represents is started, its remote {@link Instance} representation can be
     * accessed.
     *
     * @return the remote {@link Instance} if it is available or an empty {@link Optional} otherwise
     */
    Optional<Instance> getInstance();

    /**
     * Provides the remote {@link Instance} of this application instance once it is available
     *
     * @return a {@link CompletionStage} resolved with the remote {@link Instance}
     */
    CompletionStage<Instance> ready();
}
