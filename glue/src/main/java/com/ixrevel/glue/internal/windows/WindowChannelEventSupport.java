/*
 * Event source for one window's channel-changed events that also carries the window's channel key;
 * notifyChannelChanged emits an event, whose channel may be null, to listeners added through
 * onChannelChanged.
 */
package com.ixrevel.glue.internal.windows;

import com.ixrevel.glue.core.GlueEvent;
import com.ixrevel.glue.core.ReifiedType;
import com.ixrevel.glue.desktop.windows.Window;
import com.ixrevel.glue.desktop.windows.event.WindowChannelChangedEvent;
import com.ixrevel.glue.internal.channels.ChannelKey;
import com.ixrevel.glue.internal.core.Nullable;

import java.util.Optional;

public final class WindowChannelEventSupport
    extends EventSupport<Window, WindowChannelChangedEvent>
{
    private final ChannelKey channelKey;
    private final Window window;

    public WindowChannelEventSupport(Window window, ChannelKey channelKey) {
        super(ReifiedType.of(WindowChannelChangedEvent.class));
        this.window = window;
        this.channelKey = channelKey;
    }

    public GlueEvent.Subscription<WindowChannelChangedEvent> onChannelChanged(WindowChannelChangedEvent.Listener listener) {
        return on(listener);
    }

    public void notifyChannelChanged(@Nullable String channel) {
        emit(new WindowChannelChangedEvent(window, channel));
    }

    public ChannelKey getChannelContextKey() {
        return channelKey;
    }

    /**
     * Wraps the key's toString text, so the Optional is never empty; a null toString would make
     * Optional.of throw instead.
     */
    public Optional<String> getChannelKey() {
        return Optional.of(getChannelContextKey().toString());
    }
}
