/*
 * An event whose source is the ChannelContext that was updated. Listeners can be passed to generic
 * event APIs through wrap.
 */
package com.ixrevel.glue.desktop.channels.event;

import com.ixrevel.glue.core.GlueEvent;
import com.ixrevel.glue.desktop.channels.ChannelContext;

public final class ChannelContextUpdatedEvent extends GlueEvent<ChannelContext<?>> {
    public ChannelContextUpdatedEvent(ChannelContext<?> source) {
        super(source);
    }

    public interface Listener extends GlueEvent.Listener<ChannelContextUpdatedEvent> {
        /**
         * Returns the same listener object, only widened to GlueEvent.Listener<? super
         * ChannelContextUpdatedEvent>, so it fits where that general type is expected.
         */
        static GlueEvent.Listener<? super ChannelContextUpdatedEvent> wrap(ChannelContextUpdatedEvent.Listener listener) {
            return listener;
        }
    }
}
