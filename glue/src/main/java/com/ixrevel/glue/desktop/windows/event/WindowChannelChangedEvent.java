package com.ixrevel.glue.desktop.windows.event;

import com.ixrevel.glue.desktop.windows.Window;
import com.ixrevel.glue.internal.core.Nullable;

import java.util.Optional;

/**
 * Raised when the window channel has changed.
 */
public final class WindowChannelChangedEvent extends WindowEvent {
    private final String channel;

    /**
     * A null channel means no channel, and getChannel() then returns an empty Optional.
     */
    public WindowChannelChangedEvent(Window source, @Nullable String channel) {
        super(source);
        this.channel = channel;
    }

    /**
     * Returns the new channel for the window, if any.
     *
     * @return the new channel.
     */
    public Optional<String> getChannel() {
        return Optional.ofNullable(this.channel);
    }

    public interface Listener extends WindowEvent.Listener<WindowChannelChangedEvent> {
    }
}
