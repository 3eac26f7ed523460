package com.ixrevel.glue.core;

import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.CompletableFutures;

import java.util.concurrent.CompletionStage;

/**
 * Object that may be asynchronously closed.
 */
public interface AsynchronousCloseable extends AutoCloseable {

    /**
     * Gets close event completion stage.
     */
    CompletionStage<Void> onClose();


    /**
     * Initiates close operation.
     */
    CompletionStage<Void> closeAsync();


    /**
     * Closes asynchronously and blocks until shutdown is completed.
     */
    @Override
    default void close() {
        // Throws before closeAsync is started, so a non-blocking thread is never left waiting on
        // the close.
        Check.notInNonBlockingThread("AsynchronousCloseable#close()");
        CompletableFutures.getUninterruptibly(closeAsync());
    }
}
