/*
 * Base for wrappers around a window peer. A subclass overrides only the calls whose behaviour it
 * changes, and the rest reach the wrapped peer with the same arguments. Their return values,
 * stages, nulls and exceptions come back exactly as the wrapped peer produces them. No state is
 * kept here besides the wrapped peer, so ordering and thread rules are those of the wrapped peer.
 */
package com.ixrevel.glue.internal.windows;

import com.ixrevel.glue.core.AsynchronousCloseable;
import com.ixrevel.glue.desktop.windows.ButtonOptions;
import com.ixrevel.glue.desktop.windows.PreventClosingOptions;
import com.ixrevel.glue.desktop.windows.WindowButtons;
import com.ixrevel.glue.desktop.windows.WindowClosingEventHandler;
import com.ixrevel.glue.desktop.windows.WindowState;
import com.ixrevel.glue.internal.channels.ChannelKey;
import com.ixrevel.glue.internal.core.Nullable;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletionStage;

/**
 * An {@link InternalWindowPeer} wrapper that delegates all method invocations.
 */
public class DelegatingInternalWindowPeer implements InternalWindowPeer {
    
    /**
     * The wrapped peer; it is not null-checked, so a null delegate fails only on the first
     * forwarded call.
     */
    private final InternalWindowPeer delegate;
    
    /**
     * Protected, so instances come from subclasses or from code in this package.
     */
    protected DelegatingInternalWindowPeer(InternalWindowPeer delegate) {
        this.delegate = delegate;
    }

    @Override
    public String windowId() {
        return delegate.windowId();
    }

    @Override
    public CompletionStage<?> changeChannel(@Nullable String channel) {
        return delegate.changeChannel(channel);
    }

    @Override
    public Optional<ChannelKey> channelKey() {
        return delegate.channelKey();
    }

    @Override
    public CompletionStage<AsynchronousCloseable> addClosingHandler(WindowClosingEventHandler eventHandler) {
        return delegate.addClosingHandler(eventHandler);
    }

    @Override
    public CompletionStage<List<PreventClosingOptions>> processOnClosing() {
        return delegate.processOnClosing();
    }

    @Override
    public CompletionStage<?> addFrameButton(String buttonName, ButtonOptions buttonOptions) {
        return delegate.addFrameButton(buttonName, buttonOptions);
    }

    @Override
    public CompletionStage<?> removeFrameButton(String buttonName) {
        return delegate.removeFrameButton(buttonName);
    }

    @Override
    public CompletionStage<?> resetButtons(WindowButtons buttons) {
        return delegate.resetButtons(buttons);
    }

    @Override
    public CompletionStage<WindowButtons> getButtons() {
        return delegate.getButtons();
    }


    @Override
    public void updateBounds(InternalBounds bounds) {
        delegate.updateBounds(bounds);
    }

    @Override
    public InternalBounds getBounds() {
        // Returns whatever bounds the wrapped peer currently holds, which may be null before any
        // update.
        return delegate.getBounds();
    }

    @Override
    public CompletionStage<?> changeBounds(InternalBounds bounds) {
        return delegate.changeBounds(bounds);
    }

    @Override
    public void updateTitle(String title) {
        delegate.updateTitle(title);
    }

    @Override
    public String getTitle() {
        return delegate.getTitle();
    }

    @Override
    public CompletionStage<?> changeTitle(String title) {
        return delegate.changeTitle(title);
    }

    @Override
    public void updateVisibility(boolean visible) {
        delegate.updateVisibility(visible);
    }

    @Override
    public boolean isVisible() {
        return delegate.isVisible();
    }

    @Override
    public CompletionStage<?> changeVisibility(boolean visible) {
        return delegate.changeVisibility(visible);
    }

    @Override
    public void updateState(WindowState state) {
        delegate.updateState(state);
    }

    @Override
    public WindowState getState() {
        return delegate.getState();
    }

    @Override
    public CompletionStage<?> changeState(@Nullable WindowState state) {
        return delegate.changeState(state);
    }

    @Override
    public void updateCollapsed(boolean collapsed) {
        delegate.updateCollapsed(collapsed);
    }

    @Override
    public boolean isCollapsed() {
        return delegate.isCollapsed();
    }

    @Override
    public CompletionStage<?> changeCollapsed(@Nullable Boolean collapsed) {
        return delegate.changeCollapsed(collapsed);
    }

    @Override
    public CompletionStage<?> requestFocus() {
        return delegate.requestFocus();
    }

    @Override
    public void updateFocus(boolean focused) {
        delegate.updateFocus(focused);
    }

    @Override
    public boolean isFocused() {
        return delegate.isFocused();
    }

    @Override
    public CompletionStage<?> changeContext(Map<String, Object> context) {
        return delegate.changeContext(context);
    }
    
    @Override
    public Map<String, Object> getContext() {
        return delegate.getContext();
    }

    @Override
    public void updateContext(Map<String, Object> context) {
        delegate.updateContext(context);
    }

    @Override
    public void completeClose() {
        delegate.completeClose();
    }

    @Override
    public CompletionStage<Void> onClose() {
        return delegate.onClose();
    }

    @Override
    public CompletionStage<Void> closeAsync() {
        return delegate.closeAsync();
    }

    @Override
    public void close() {
        delegate.close();
    }

   
}
