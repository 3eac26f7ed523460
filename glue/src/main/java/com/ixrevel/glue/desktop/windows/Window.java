/*
 * Declares what can be done with one platform window through three kinds of member: change
 * requests returning a CompletionStage, listener registrations returning a GlueEvent.Subscription,
 * and onContextUpdated and onClosing, which return a closeable handle, the latter inside a stage.
 * Frame buttons are addressed by the buttonId given to addFrameButton.
 */
package com.ixrevel.glue.desktop.windows;

import com.ixrevel.glue.core.AsynchronousCloseable;
import com.ixrevel.glue.core.GlueEvent;
import com.ixrevel.glue.desktop.windows.event.WindowBoundsChangedEvent;
import com.ixrevel.glue.desktop.windows.event.WindowCollapsedChangedEvent;
import com.ixrevel.glue.desktop.windows.event.WindowContextUpdatedEvent;
import com.ixrevel.glue.desktop.windows.event.WindowFocusChangedEvent;
import com.ixrevel.glue.desktop.windows.event.WindowFrameButtonClickedEvent;
import com.ixrevel.glue.desktop.windows.event.WindowHibernateEvent;
import com.ixrevel.glue.desktop.windows.event.WindowResumedEvent;
import com.ixrevel.glue.desktop.windows.event.WindowStateChangedEvent;
import com.ixrevel.glue.desktop.windows.event.WindowTitleChangedEvent;
import com.ixrevel.glue.desktop.windows.event.WindowVisibilityChangedEvent;

import java.util.Map;
import java.util.concurrent.CompletionStage;

/**
 * A window known to the platform. Change requests complete when the platform has carried them
 * out; closing the window closes it on the platform.
 */
public interface Window extends AsynchronousCloseable {

    String getId();

    CompletionStage<?> changeContext(Map<String, Object> context);

    /**
     * A null channel leaves the current channel.
     */
    CompletionStage<?> changeChannel(String channel);

    /**
     * The buttonId given here is the key that removeFrameButton takes to remove the same button.
     */
    CompletionStage<?> addFrameButton(String buttonId, ButtonOptions buttonOptions);

    CompletionStage<?> removeFrameButton(String buttonId);

    /**
     * Sets which standard buttons the frame shows from a WindowButtons value; getButtons returns
     * the current set.
     */
    CompletionStage<?> resetButtons(WindowButtons windowButtons);

    CompletionStage<WindowButtons> getButtons();

    /**
     * Closing the returned handle removes the handler.
     */
    CompletionStage<AsynchronousCloseable> onClosing(WindowClosingEventHandler handler);

    GlueEvent.Subscription<WindowBoundsChangedEvent> onBoundsChanged(WindowBoundsChangedEvent.Listener listener);

    GlueEvent.Subscription<WindowVisibilityChangedEvent> onVisibilityChanged(WindowVisibilityChangedEvent.Listener listener);

    GlueEvent.Subscription<WindowFocusChangedEvent> onFocusChanged(WindowFocusChangedEvent.Listener listener);

    GlueEvent.Subscription<WindowTitleChangedEvent> onTitleChanged(WindowTitleChangedEvent.Listener listener);

    GlueEvent.Subscription<WindowFrameButtonClickedEvent> onFrameButtonClicked(WindowFrameButtonClickedEvent.Listener listener);

    GlueEvent.Subscription<WindowHibernateEvent> onHibernated(WindowHibernateEvent.Listener listener);

    GlueEvent.Subscription<WindowResumedEvent> onResumed(WindowResumedEvent.Listener listener);

    /**
     * Unlike the other listener methods, returns a plain AsynchronousCloseable rather than a
     * GlueEvent.Subscription.
     */
    AsynchronousCloseable onContextUpdated(WindowContextUpdatedEvent.Listener listener);

    GlueEvent.Subscription<WindowStateChangedEvent> onStateChanged(WindowStateChangedEvent.Listener listener);

    /**
     * Listens for collapse and expand; WindowCollapsedChangedEvent.isCollapsed gives the new
     * state.
     */
    GlueEvent.Subscription<WindowCollapsedChangedEvent> onCollapsedChanged(WindowCollapsedChangedEvent.Listener listener);

    CompletionStage<?> changeVisibility(boolean visible);

    CompletionStage<?> maximize();

    CompletionStage<?> minimize();

    CompletionStage<?> restore();

    CompletionStage<?> collapse();

    CompletionStage<?> expand();

    /**
     * Collapses an expanded window or expands a collapsed one.
     */
    CompletionStage<?> toggleCollapse();

    CompletionStage<?> focus();

    CompletionStage<?> changeTitle(String title);

    /**
     * Takes screen coordinates as in Bounds, e.g. new Bounds(100, 100, 800, 600) for an 800 by 600
     * window at 100,100.
     */
    CompletionStage<?> changeBounds(Bounds bounds);
}
