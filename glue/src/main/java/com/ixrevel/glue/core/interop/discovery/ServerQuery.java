package com.ixrevel.glue.core.interop.discovery;

import com.ixrevel.glue.core.Scheduler;
import com.ixrevel.glue.core.interop.Instance;
import com.ixrevel.glue.core.interop.Interop;
import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.Nullable;

import java.util.function.BiConsumer;

/**
 * Defines the criteria for querying {@link Instance}s.
 */
public class ServerQuery extends InstanceMatch.Builder<ServerQuery> {

    @Nullable
    private BiConsumer<Instance, Boolean> listener;

    /**
     * Only one listener is kept, and a later call replaces it.
     */
    ServerQuery listener(BiConsumer<Instance, Boolean> listener) {
        this.listener = Check.notNull(listener, "listener");
        return self();
    }

    /**
     * Creates a {@link ServerSearch} based on the defined search criteria.
     *
     * @param interop   the {@link Interop} instance to scan
     * @param scheduler the {@link Scheduler} used to sequence query processing
     * @return the {@link Search} used to iterate over results
     */
    public ServerSearch in(Interop interop, Scheduler scheduler) {
        // build() snapshots the criteria now, so later calls on this query do not affect the
        // returned search. The listener may be null.
        return new ServerSearch(interop, scheduler, listener, build()::matches);
    }

}
