package com.ixrevel.glue.office.mail;

import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;

/**
 * Composing of new emails
 */
public interface Mail {
    /**
     * Open a new email
     *
     * @param config configures the new email
     */
    CompletionStage<?> compose(Consumer<NewEmailOptions.Builder<?>> config);
}
