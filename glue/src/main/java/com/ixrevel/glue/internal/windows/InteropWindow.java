/*
 * Implements the public Window by forwarding commands to an InternalWindowPeer and by turning
 * reported changes into events. Commands such as maximize, collapse or changeBounds return the
 * peer's CompletionStage unchanged, apart from mapping Bounds to InternalBounds. Incoming changes
 * arrive through the protected *Changed, hibernated, resumed and frameButtonClicked methods, which
 * store the new value on the peer where it has a slot for it and then emit to that event's
 * listeners. The peer thus holds the current state that the on* methods read, on the scheduler, to
 * give each new listener an initial event.
 */
package com.ixrevel.glue.internal.windows;

import com.ixrevel.glue.core.AsynchronousCloseable;
import com.ixrevel.glue.core.GlueEvent;
import com.ixrevel.glue.core.ReifiedType;
import com.ixrevel.glue.desktop.windows.Bounds;
import com.ixrevel.glue.desktop.windows.ButtonOptions;
import com.ixrevel.glue.desktop.windows.Window;
import com.ixrevel.glue.desktop.windows.WindowButtons;
import com.ixrevel.glue.desktop.windows.WindowClosingEventHandler;
import com.ixrevel.glue.desktop.windows.WindowState;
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
import com.ixrevel.glue.internal.channels.ChannelContexts;
import com.ixrevel.glue.internal.core.Check;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import reactor.core.scheduler.Scheduler;

public final class InteropWindow
    implements InternalWindow
{
    /**
     * One EventSupport per event type keeps listener lists apart; the frame button, hibernate and
     * resume supports give no initial event on subscription.
     */
    private final EventSupport<Window, WindowFrameButtonClickedEvent> buttonEventSupport =
        new EventSupport<>(ReifiedType.of(WindowFrameButtonClickedEvent.class));

    private final EventSupport<Window, WindowHibernateEvent> hibernateEventSupport =
        new EventSupport<>(ReifiedType.of(WindowHibernateEvent.class));

    private final EventSupport<Window, WindowResumedEvent> resumeEventSupport =
        new EventSupport<>(ReifiedType.of(WindowResumedEvent.class));

    private final EventSupport<Window, WindowBoundsChangedEvent> boundsChangedEventSupport =
        new EventSupport<>(ReifiedType.of(WindowBoundsChangedEvent.class));

    private final EventSupport<Window, WindowVisibilityChangedEvent> visibilityChangedEventSupport =
        new EventSupport<>(ReifiedType.of(WindowVisibilityChangedEvent.class));

    private final EventSupport<Window, WindowFocusChangedEvent> focusChangedEventSupport =
        new EventSupport<>(ReifiedType.of(WindowFocusChangedEvent.class));

    private final EventSupport<Window, WindowTitleChangedEvent> titleChangedEventSupport =
        new EventSupport<>(ReifiedType.of(WindowTitleChangedEvent.class));

    private final EventSupport<Window, WindowStateChangedEvent> stateChangedEventSupport =
        new EventSupport<>(ReifiedType.of(WindowStateChangedEvent.class));

    private final EventSupport<Window, WindowCollapsedChangedEvent> collapsedChangedEventSupport =
        new EventSupport<>(ReifiedType.of(WindowCollapsedChangedEvent.class));

    /**
     * Context listeners live in this plain list instead of an EventSupport, and are added and
     * removed only inside scheduler tasks.
     */
    private final List<WindowContextUpdatedEvent.Listener> contextListeners = new ArrayList<>();
    private final InternalWindowPeer peer;
    /**
     * Runs the initial-value callbacks for new listeners and the add and remove steps for context
     * listeners.
     */
    private final Scheduler scheduler;
    private final WindowChannelEventSupport channelEventSupport;

    protected InteropWindow(InternalWindowPeer peer, Scheduler scheduler)
    {
        // Both dependencies are checked here, so the forwarding methods never meet a null peer or
        // scheduler.
        this.peer = Check.notNull(peer, "peer");
        this.scheduler = Check.notNull(scheduler, "scheduler");
        // peer must already be checked at this point, because its windowId is read to build the
        // swId channel key.
        channelEventSupport = new WindowChannelEventSupport(this, ChannelContexts.channelKey("swId", peer.windowId()));
    }

    @Override
    public InternalWindowPeer peer() {
        return peer;
    }

    @Override
    public String getId() {
        return peer.windowId();
    }

    @Override
    public CompletionStage<?> changeContext(Map<String, Object> context) {
        return peer.changeContext(context);
    }

    @Override
    public CompletionStage<?> changeChannel(String channel) {
        return peer.changeChannel(channel);
    }

    @Override
    public CompletionStage<?> addFrameButton(String buttonId, ButtonOptions buttonOptions) {
        return peer.addFrameButton(buttonId, buttonOptions);
    }

    @Override
    public CompletionStage<?> removeFrameButton(String buttonId) {
        return peer.removeFrameButton(buttonId);
    }

    @Override
    public CompletionStage<?> resetButtons(WindowButtons windowButtons) {
        // resetButtons is the only command that checks its argument here; the others hand their
        // arguments to the peer as given.
        Check.notNull(windowButtons, "window buttons");
        return peer.resetButtons(windowButtons);
    }

    @Override
    public CompletionStage<WindowButtons> getButtons() {
        return peer.getButtons();
    }

    @Override
    public CompletionStage<AsynchronousCloseable> onClosing(WindowClosingEventHandler handler) {
        return peer.addClosingHandler(handler);
    }

    @Override
    public GlueEvent.Subscription<WindowBoundsChangedEvent> onBoundsChanged(WindowBoundsChangedEvent.Listener listener) {
        // The listener hears the current bounds from the peer in a task on the scheduler, not on
        // the caller's thread, while registration for later changes happens right away.
        scheduler.schedule(() ->
        {
            listener.accept(new WindowBoundsChangedEvent(this, peer.getBounds().toBounds()));
        });
        return boundsChangedEventSupport.on(listener);
    }

    @Override
    public GlueEvent.Subscription<WindowVisibilityChangedEvent> onVisibilityChanged(WindowVisibilityChangedEvent.Listener listener) {

        // Same pattern as onBoundsChanged: current visibility on the scheduler, then live changes
        // through the EventSupport.
        scheduler.schedule(() ->
        {
            listener.accept(new WindowVisibilityChangedEvent(this, peer.isVisible()));
        });
        return visibilityChangedEventSupport.on(listener);
    }

    @Override
    public GlueEvent.Subscription<WindowFocusChangedEvent> onFocusChanged(WindowFocusChangedEvent.Listener listener) {
        scheduler.schedule(() ->
        {
            listener.accept(new WindowFocusChangedEvent(this, peer.isFocused()));
        });
        return focusChangedEventSupport.on(listener);
    }

    @Override
    public GlueEvent.Subscription<WindowTitleChangedEvent> onTitleChanged(WindowTitleChangedEvent.Listener listener) {
        scheduler.schedule(() ->
        {
            listener.accept(new WindowTitleChangedEvent(this, peer.getTitle()));
        });
        return titleChangedEventSupport.on(listener);
    }

    @Override
    public GlueEvent.Subscription<WindowFrameButtonClickedEvent> onFrameButtonClicked(WindowFrameButtonClickedEvent.Listener listener) {
        // The peer keeps no click state, so only later clicks reach the listener.
        return buttonEventSupport.on(listener);
    }

    @Override
    public GlueEvent.Subscription<WindowHibernateEvent> onHibernated(WindowHibernateEvent.Listener listener) {
        return hibernateEventSupport.on(listener);
    }

    @Override
    public GlueEvent.Subscription<WindowResumedEvent> onResumed(WindowResumedEvent.Listener listener) {
        return resumeEventSupport.on(listener);
    }

    @Override
    public AsynchronousCloseable onContextUpdated(WindowContextUpdatedEvent.Listener listener) {
        // The initial context and the registration run in one scheduler task, so the listener
        // joins contextListeners only after it has received the current context.
        scheduler.schedule(() ->
        {
            listener.accept(new WindowContextUpdatedEvent(this, peer.getContext()));
            contextListeners.add(listener);
        });

        // The returned handle removes the listener on the scheduler and completes onClose only
        // after the removal; a second closeAsync finds nothing left to remove, and completing an
        // already finished future has no effect.
        return new AsynchronousCloseable() {
            CompletableFuture<Void> onClose = new CompletableFuture<>();

            @Override
            public CompletionStage<Void> onClose() {
                return onClose;
            }

            @Override
            public CompletionStage<Void> closeAsync() {
                scheduler.schedule(() ->
                {
                    contextListeners.remove(listener);
                    onClose.complete(null);
                });
                return onClose;

            }
        };
    }

    @Override
    public GlueEvent.Subscription<WindowStateChangedEvent> onStateChanged(WindowStateChangedEvent.Listener listener) {
        scheduler.schedule(() ->
        {
            // A null state from the peer yields no initial event, so the listener only hears later
            // state changes.
            Optional.ofNullable(peer.getState())
                .ifPresent(state ->
                {
                    listener.accept(new WindowStateChangedEvent(this, state));
                });
        });
        return stateChangedEventSupport.on(listener);
    }

    @Override
    public CompletionStage<?> changeVisibility(boolean visible) {
        return peer.changeVisibility(visible);
    }

    @Override
    public CompletionStage<?> maximize() {
        // maximize, minimize and restore all go through the peer's single changeState call with a
        // fixed WindowState.
        return peer.changeState(WindowState.MAXIMIZED);
    }

    @Override
    public CompletionStage<?> minimize() {
        return peer.changeState(WindowState.MINIMIZED);
    }

    @Override
    public CompletionStage<?> restore() {
        return peer.changeState(WindowState.NORMAL);
    }

    @Override
    public GlueEvent.Subscription<WindowCollapsedChangedEvent> onCollapsedChanged(WindowCollapsedChangedEvent.Listener listener) {
        scheduler.schedule(() ->
        {
            listener.accept(new WindowCollapsedChangedEvent(this, peer.isCollapsed()));
        });
        return collapsedChangedEventSupport.on(listener);
    }

    @Override
    public CompletionStage<?> collapse() {
        return peer.changeCollapsed(true);
    }

    @Override
    public CompletionStage<?> expand() {
        return peer.changeCollapsed(false);
    }

    @Override
    public CompletionStage<?> toggleCollapse() {
        // null is the value this class passes for toggling, as opposed to true for collapse and
        // false for expand.
        return peer.changeCollapsed(null);
    }

    @Override
    public CompletionStage<?> focus() {
        return peer.requestFocus();
    }

    @Override
    public CompletionStage<?> changeTitle(String title) {
        return peer.changeTitle(title);
    }

    @Override
    public CompletionStage<?> changeBounds(Bounds bounds) {
        // Bounds x and y become InternalBounds left and top; width and height carry over.
        return peer.changeBounds(InternalBounds.of(bounds));
    }

    @Override
    public CompletionStage<Void> onClose() {
        // Closing belongs to the peer: both onClose and closeAsync return its stages.
        return peer.onClose();
    }

    @Override
    public CompletionStage<Void> closeAsync() {
        return peer.closeAsync();
    }

    /**
     * Only emits, since the peer has no slot for button clicks.
     */
    protected void frameButtonClicked(String buttonId){
        buttonEventSupport.emit(new WindowFrameButtonClickedEvent(this, buttonId));
    }

    protected void boundsChanged(InternalBounds bounds) {
        // The peer is updated before emitting, so a listener that subscribes after this point gets
        // these bounds as its initial event.
        peer.updateBounds(bounds);
        boundsChangedEventSupport.emit(new WindowBoundsChangedEvent(this, bounds.toBounds()));
    }

    protected void visibilityChanged(boolean visible) {
        peer.updateVisibility(visible);
        visibilityChangedEventSupport.emit(new WindowVisibilityChangedEvent(this, visible));
    }

    protected void focusChanged(boolean focused) {
        peer.updateFocus(focused);
        focusChangedEventSupport.emit(new WindowFocusChangedEvent(this, focused));
    }

    protected void titleChanged(String title) {
        peer.updateTitle(title);
        titleChangedEventSupport.emit(new WindowTitleChangedEvent(this, title));
    }

    protected void contextChanged(Map<String, Object> context) {
        peer.updateContext(context);
        WindowContextUpdatedEvent e = new WindowContextUpdatedEvent(this, context);
        // Delivered directly to each listener in contextListeners on the calling thread, not
        // through an EventSupport.
        contextListeners.forEach(l -> l.accept(e));
    }

    protected void stateChanged(WindowState state) {
        peer.updateState(state);
        stateChangedEventSupport.emit(new WindowStateChangedEvent(this, state));
    }

    protected void collapsedChanged(boolean collapsed) {
        peer.updateCollapsed(collapsed);
        collapsedChangedEventSupport.emit(new WindowCollapsedChangedEvent(this, collapsed));
    }

    protected void hibernated(String layout, Object meta){
        // meta is cast to a string-keyed map; anything that is not a Map fails with
        // ClassCastException before the event is built. Hibernate and resume change nothing on the
        // peer.
        hibernateEventSupport.emit(new WindowHibernateEvent(this, layout, (Map<String, Object>) meta));
    }

    protected void resumed(String layout, Object meta){
        resumeEventSupport.emit(new WindowResumedEvent(this, layout, (Map<String, Object>) meta));
    }
}
