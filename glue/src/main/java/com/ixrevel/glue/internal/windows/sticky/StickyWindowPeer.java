/*
 * Adapts one registered sticky window to the internal window peer interface, passing every
 * operation it does not override to the delegate. Title, channel, bounds and visibility changes
 * are applied synchronously on the sticky window, and each returns an already-completed future,
 * failed if the library throws StickyWindowsException. The peer also exposes the window's local
 * identity, built from the library's local id, the frame handle and the initial link id, and a
 * channel key derived from the sticky window id.
 */
package com.ixrevel.glue.internal.windows.sticky;

import com.ixrevel.glue.desktop.windows.WindowHandle;
import com.ixrevel.glue.internal.channels.ChannelContexts;
import com.ixrevel.glue.internal.channels.ChannelKey;
import com.ixrevel.glue.internal.core.CompletableFutures;
import com.ixrevel.glue.internal.core.Nullable;
import com.ixrevel.glue.internal.windows.DelegatingInternalWindowPeer;
import com.ixrevel.glue.internal.windows.InternalBounds;
import com.ixrevel.glue.internal.windows.InternalWindowPeer;
import com.ixrevel.glue.internal.windows.LocalWindow;
import com.ixrevel.glue.internal.windows.LocalWindowPeer;
import com.ixrevel.sticky.config.Bounds;
import com.ixrevel.sticky.windows.StickyWindowsException;
import com.ixrevel.sticky.windows.Window;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

class StickyWindowPeer extends DelegatingInternalWindowPeer implements LocalWindowPeer {
    private final Window window;
    private final LocalWindow local;

    StickyWindowPeer(InternalWindowPeer delegate,
                     Window stickyWindow,
                     WindowHandle<?> frame,
                     String initialLinkId) {
        super(delegate);
        this.window = stickyWindow;
        // The local identity is captured once; the link id stored here is the one known at
        // registration, not updated by changeChannel.
        local = new LocalWindow(stickyWindow.getLocalId(), frame, initialLinkId);
    }

    @Override
    public String windowId() {
        return window.getId();
    }

    @Override
    public LocalWindow localWindow() {
        return local;
    }

    @Override
    public Optional<ChannelKey> channelKey() {
        // The key is always present, namespaced under "swId" with the sticky window id.
        return Optional.of(ChannelContexts.channelKey("swId", windowId()));
    }

    @Override
    public CompletableFuture<?> changeTitle(String title) {
        try {
            // Only StickyWindowsException becomes a failed future; any other runtime exception
            // propagates to the caller.
            window.changeTitle(title);
        } catch (StickyWindowsException e) {
            return CompletableFutures.failedFuture(e);
        }

        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletionStage<?> changeChannel(@Nullable String channel) {
        try {
            // A null channel is passed straight to the library.
            window.changeLinkId(channel);
        } catch (StickyWindowsException e) {
            return CompletableFutures.failedFuture(e);
        }

        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletionStage<?> changeBounds(InternalBounds bounds) {
        try {
            // Fields are copied one to one in left, top, width, height order.
            window.changeBounds(new Bounds(bounds.getLeft(), bounds.getTop(), bounds.getWidth(), bounds.getHeight()));
        } catch (StickyWindowsException e) {
            return CompletableFutures.failedFuture(e);
        }

        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletionStage<?> changeVisibility(final boolean visible) {
        try {
            window.changeVisibility(visible);
        } catch (StickyWindowsException e) {
            return CompletableFutures.failedFuture(e);
        }
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public Map<String, Object> getContext() {
        // A null library context becomes an empty map, so callers never receive null.
        return Optional.ofNullable(window.getContext()).orElseGet(Collections::emptyMap);
    }

    @Override
    public CompletionStage<Void> closeAsync() {

        // The future returned by onClose doubles as the close result; if it is already done, the
        // window counts as closed and unregister is skipped.
        final CompletableFuture<Void> closeFuture = onClose().toCompletableFuture();

        try {
            if (!closeFuture.isDone()) {
                window.unregister();
            }
            // Completing the shared future notifies close listeners; if it was already complete,
            // this call has no effect.
            closeFuture.complete(null);
        } catch (StickyWindowsException e) {
            closeFuture.completeExceptionally(e);
        }

        return closeFuture;
    }
}
