/*
 * A callback asked to answer a shutdown. It receives an immutable ShuttingDownArguments and
 * replies asynchronously with a Boolean.
 */
package com.ixrevel.glue.desktop.applications;

import com.ixrevel.glue.core.interop.Instance;
import com.ixrevel.glue.internal.core.Nullable;

import java.util.concurrent.CompletionStage;

@FunctionalInterface
public interface ShuttingDownHandler {
    /**
     * The Boolean carried by the returned stage is this handler's answer to the shutdown.
     */
    CompletionStage<Boolean> onShuttingDown(ShuttingDownArguments arguments);

    /**
     * Immutable holder whose fields are set once in the constructor. The initiator and the reason
     * may each be null, so callers must check them before use.
     */
    final class ShuttingDownArguments {
        @Nullable
        private final Instance initiator;
        @Nullable
        private final String reason;
        private final boolean restarting;

        public ShuttingDownArguments(@Nullable Instance initiator,
                                     @Nullable String reason,
                                     boolean restarting) {
            this.initiator = initiator;
            this.reason = reason;
            this.restarting = restarting;
        }

        @Nullable
        public Instance getInitiator() {
            return initiator;
        }

        @Nullable
        public String getReason() {
            return reason;
        }

        public boolean isRestarting() {
            return restarting;
        }
    }
}
