/*
 * An event whose source is the ChannelContext that changed. Listeners can be passed to generic
 * event APIs through wrap.
 */
package com.ixrevel.glue.desktop.channels.event;

import com.ixrevel.glue.core.GlueEvent;
import com.ixrevel.glue.desktop.channels.ChannelContext;

public final class ChannelContextChangedEvent extends GlueEvent<ChannelContext<?>> {
    public ChannelContextChangedEvent(ChannelContext<?> source) {
        super(source);
    }

    public interface Listener extends GlueEvent.Listener<ChannelContextChangedEvent> {
        /**
         * Returns the same listener object, only widened to GlueEvent.Listener<? super
         * ChannelContextChangedEvent>, so it fits where that general type is expected.
         */
        static GlueEvent.Listener<? super ChannelContextChangedEvent> wrap(ChannelContextChangedEvent.Listener listener) {
            return listener;
        }
    }
}
