/*
 * The view of one context: its name, its life-cycle state, and a stream of updates, each with the
 * full data map plus extra values such as the updater.
 */
package com.ixrevel.glue.internal.gateway.context;

import java.util.Map;

import reactor.core.publisher.Flux;

public interface ContextSubscription 
{
    enum State
    {
        CREATE, SUBSCRIBE, SUBSCRIBED, FAILED;
    }

    final class Update<T>
    {
        public final T data;
        public final Map<String, Object> extra;

        Update(final T data, final Map<String, Object> extra)
        {
            this.data = data;
            this.extra = extra;
        }

    }

    String name();

    Flux<Update<Map<String, Object>>> publisher();

    State state();
}
