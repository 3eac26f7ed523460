package com.ixrevel.glue.desktop.intents;

import com.ixrevel.glue.internal.core.Nullable;

import java.util.List;
import java.util.Optional;

/**
 * An intent handler descriptor, describing a single intent handler as a combination of the intent
 * and the target application or instance that registered to handle it.
 */
public interface IntentHandler {
    /**
     * Get the name of the application that the intent handler originates from.
     *
     * @return the name of the application
     */
    String getApplicationName();

    /**
     * Get the title of the application that the intent handler originates from.
     *
     * @return the title of the application
     */
    String getApplicationTitle();

    /**
     * Get the description of the application that the intent handler originates from.
     *
     * @return the description of the application
     */
    @Nullable
    String getApplicationDescription();

    /**
     * Get the icon of the application that the intent handler originates from.
     *
     * @return the icon of the application
     */
    @Nullable
    String getApplicationIcon();

    /**
     * Get the type of the intent handler
     *
     * @return the type of the intent handler
     */
    IntentHandlerType getType();

    /**
     * Get the name of the intent handler
     *
     * @return the name of the intent handler
     */
    String getName();

    /**
     * Get the human-readable name for the intent handler
     *
     * @return intent handler display name
     */
    @Nullable
    String getDisplayName();

    /**
     * Get the context type of the intent handler
     *
     * @return the context type for the intent handler
     */
    List<String> getContextTypes();

    /**
     * Get the result type of the intent handler
     *
     * @return result type for the intent handler
     */
    @Nullable
    String getResultType();

    /**
     * Get the instance id for the intent handler
     *
     * @return instance id for the intent handler
     */
    @Nullable
    String getInstanceId();

    /**
     * Get a client-friendly name for the intent handler
     *
     * @return friendly name for the intent handler
     */
    @Override
    String toString();

    /**
     * Gets the instance id for the intent handler as an {@link Optional}
     *
     * @return instance id for the intent handler
     * @see #getInstanceId()
     */
    default Optional<String> getApplicationInstanceId() {
        // Optional view of getInstanceId, empty exactly when that returns null. To change the
        // value, override getInstanceId rather than this method, so the two never disagree.
        return Optional.ofNullable(getInstanceId());
    }
}
