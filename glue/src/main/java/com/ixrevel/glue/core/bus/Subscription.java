package com.ixrevel.glue.core.bus;

import com.ixrevel.glue.core.AsynchronousCloseable;
import com.ixrevel.glue.internal.core.Nullable;

/**
 * Bus subscription.
 * Shall be closed to discontinue handling messages.
 *
 * @see Bus
 */
public interface Subscription extends AsynchronousCloseable {


    /**
     * Gets topic of this subscription.
     */
    String getTopic();


    /**
     * Gets options of this subscription.
     */
    @Nullable
    MessageOptions getOptions();


}
