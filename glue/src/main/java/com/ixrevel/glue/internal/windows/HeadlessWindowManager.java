/*
 * Registers windows owned by this process, namely those StickyWindows supports, as platform
 * windows. register looks up the instance's starting context and builds a HeadlessWindow from it
 * and the caller's options. When the gateway is connected, it announces the window to the
 * sticky-windows side with a WINDOW_ADDED event, then registers an interop peer whose bounds,
 * visibility, state and focus seed the window's local copies. HeadlessWindow stores the state
 * reported through the update methods. It applies change requests to an AWT window where possible,
 * and forwards closing handlers, buttons and context changes to the interop peer. Closing sends
 * WINDOW_REMOVED before completing the window's close stage.
 */
package com.ixrevel.glue.internal.windows;

import com.ixrevel.gateway.connection.GatewayConnectionListener;
import com.ixrevel.glue.core.AsynchronousCloseable;
import com.ixrevel.glue.core.interop.Interop;
import com.ixrevel.glue.desktop.windows.ButtonOptions;
import com.ixrevel.glue.desktop.windows.PreventClosingOptions;
import com.ixrevel.glue.desktop.windows.Window;
import com.ixrevel.glue.desktop.windows.WindowButtons;
import com.ixrevel.glue.desktop.windows.WindowClosingEventHandler;
import com.ixrevel.glue.desktop.windows.WindowHandle;
import com.ixrevel.glue.desktop.windows.WindowOptions;
import com.ixrevel.glue.desktop.windows.WindowRegistration;
import com.ixrevel.glue.desktop.windows.WindowState;
import com.ixrevel.glue.internal.Environment;
import com.ixrevel.glue.internal.InternalContext;
import com.ixrevel.glue.internal.channels.ChannelContexts;
import com.ixrevel.glue.internal.channels.ChannelKey;
import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.Nullable;
import com.ixrevel.glue.internal.env.StartingContext;
import com.ixrevel.glue.internal.env.StartingContextProvider;
import com.ixrevel.glue.internal.gateway.GatewayConnectionStateListener;
import com.ixrevel.glue.internal.windows.sticky.StickyWindowManager;
import com.ixrevel.sticky.config.Options;
import com.ixrevel.sticky.windows.CrossProcessEvent;
import com.ixrevel.sticky.windows.MessageFactory;
import com.ixrevel.sticky.windows.StickyWindows;
import com.ixrevel.sticky.windows.StickyWindowsException;

import java.awt.Frame;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import reactor.core.publisher.Mono;

public class HeadlessWindowManager extends InteropWindowManager {
  /**
   * Shared by all managers in the process, so each HeadlessWindow gets a distinct local id suffix.
   */
  private static final AtomicLong sequence = new AtomicLong();
  private final InternalContext internalContext;
  private final StartingContextProvider contextProvider;

  public HeadlessWindowManager(Interop interop, Mono<ChannelContexts> channelsMono, InternalContext context, MessageFactory messageFactory, StartingContextProvider contextProvider) {
    super(interop, channelsMono, messageFactory, context.getScheduler(), context.getConnection());
    this.internalContext = context;
    this.contextProvider = Check.notNull(contextProvider, "contextProvider");
  }

  @Override
  public <W> boolean isWindowSupported(W window) {
    // Null is rejected before StickyWindows is asked about the object.
    return Objects.nonNull(window) && StickyWindows.supports(window);
  }

  @Override
  public <W> WindowHandle<W> getWindowHandle(W window) {
    // If the native handle cannot be read, 0 is kept, and register then skips the sticky-windows
    // add step.
    long hwnd = 0;
    try {
      hwnd = StickyWindows.createLocalWindow(window).getWindowHandle();
    } catch (StickyWindowsException ex) {
      log.debug("failed to get hwnd", ex);
    }
    return WindowHandle.of(window, hwnd);
  }

  @Override
  public CompletionStage<Window> register(WindowRegistration request, Consumer<WindowOptions.Builder<?>> options) {
    // The starting context may be null; the window is then built with no starting options and gets
    // a local id and a handle-based channel key.
    return contextProvider.getStartingContext(request.getInstanceId())
        .thenCompose(startingContext -> {
          WindowHandle<?> handle = request.getHandle();
          HeadlessWindow window = new HeadlessWindow(handle, startingContext, startingContext == null ? null : startingContext.getOptions());
          // Caller options are applied after the starting-context defaults set in the constructor,
          // so they override them, the local window's channel too.
          options.accept(window);
          // Takes the link id from the sticky options built after the caller's options ran, so a
          // channel set by the caller wins over the starting context's.
          window.localWindow().setInitialChannel(window.buildStickyOptions().getLinkId());
          // In Citrix, the id is the handle in hex with a 0x prefix; for example, handle 4660
          // gives "0x1234".
          String citrixId = internalContext.isCitrix() ? "0x" + Long.toHexString(handle.getHandle()) : null;
          if (citrixId != null) {
            com.ixrevel.sticky.windows.spi.LocalWindow frame = StickyWindows.createLocalWindow(handle.getSource());
            if (frame.hasTitle()) {
              // For example, a titled frame "Orders" becomes "0x1234 - Orders".
              frame.setTitle(String.format("%s - %s", citrixId, frame.getTitle()));
            }
            frame.getWindowHandle();
          }

          // A handle of 0 means there is no native window, so nothing is announced and the window
          // goes straight to peer registration.
          if (handle.getHandle() != 0L) {
              CompletableFuture<Void> swAddFuture = new CompletableFuture<>();
              // The add event is sent from a connection listener, after the application and the
              // manager are ready; swAddFuture can complete only once, so only the first outcome
              // decides what register waits for.
              GatewayConnectionListener listener = GatewayConnectionStateListener.connected(() ->
                  internalContext.applicationReady()
                      .thenCompose(ig -> super.ready())
                      .thenCompose(ig ->
                          {
                              Options stickyOptions = Options.builder(window.buildStickyOptions())
                                  .withLinkId(window.localWindow().getInitialChannel())
                                  .build();

                              String data = messageFactory.createAddWindowData(
                                  window.localWindow().getId(), handle.getHandle(), citrixId, stickyOptions);
                              return sendGdSwEvent(CrossProcessEvent.WINDOW_ADDED, data);
                          })
                      .whenComplete((r, x) -> {
                          if (x != null) {
                              swAddFuture.completeExceptionally(x);
                          } else {
                              swAddFuture.complete(null);
                          }
                      }));
              // The listener lives only as long as the window; it is removed when the window's
              // close stage completes.
              internalContext.getConnection().addListener(listener);
              window.onClose()
                  .whenComplete((v, x) -> internalContext.getConnection().removeListener(listener));

              // A failed add is only logged, and the window is still passed on to peer
              // registration.
              return swAddFuture.handle((r, x) -> {
                  if (x != null) {
                      log.error("Error adding window", x);
                  }
                  return window;
              });
        }
          return CompletableFuture.completedFuture(window);
    })
    .thenCompose(window -> Mono.fromCompletionStage(registerPeer(window.windowId(), (p, w) -> {
        w.interopPeer = p;
        // The platform's data of the window is where its first events start from.
        w.updateBounds(p.getBounds());
        w.updateVisibility(p.isVisible());
        w.updateState(p.getState());
        w.updateFocus(p.isFocused());
        return w;
        },
        window, window.timeout()))
        .doOnTerminate(() -> {
          if (log.isInfoEnabled()) {
            log.info("Registered headless window {} with options {}", window.getHandle(), window.build());
          }
        }).toFuture());
  }

  /**
   * Serves both as the options builder that callers configure and as the local peer; handle,
   * title, channel, channelEnabled and timeout are fields of the builder superclass.
   */
  class HeadlessWindow extends StickyWindowManager.StickyOptionsBuilder<HeadlessWindow> implements LocalWindowPeer {
    /**
     * Set only in register's peer callback, so the methods that forward to it need registration to
     * have finished.
     */
    private InternalWindowPeer interopPeer;
    
    /**
     * An already-completed stage, shared as the result of change requests that act locally or are
     * only logged.
     */
    private final CompletableFuture<Void> future = CompletableFuture.completedFuture(null);
    private final CompletableFuture<Void> close = new CompletableFuture<>();
    private final ChannelKey channelKey;
    private final Map<String, Object> context;
    private final String windowId;
    private final LocalWindow localWindow;
    private InternalBounds bounds;
    private boolean visible;
    private boolean focused;
    private WindowState state;
    private boolean collapsed;

    HeadlessWindow(WindowHandle<?> handle, @Nullable StartingContext context, @Nullable Options options) {
      super(handle, options);
      // Host, process id and the shared sequence make the id unique across windows of this
      // process.
      String localWindowId = Environment.getHost() + "_" + Environment.getPid() + "_" + sequence.incrementAndGet();
      com.ixrevel.sticky.windows.spi.LocalWindow swLocalWindow = StickyWindows.createLocalWindow(handle.getSource());
      if (swLocalWindow.hasTitle()) {
        title(swLocalWindow.getTitle());
      }
      if (context != null) {
        // Copies the starting context's map so later updates do not alter it; if that map is null,
        // an empty one is used.
        this.context = Optional.of(context).map(StartingContext::getContext).map(LinkedHashMap::new).orElseGet(LinkedHashMap::new);
        windowId = context.getOptions().getId();
        // With a starting context, the window id and channel key come from its options id; without
        // one, the key is built from the native handle.
        channelKey = ChannelContexts.channelKey("swId", windowId);
        channelEnabled = context.getOptions().isShowLink();
        channel = context.getOptions().getLinkId();
        // Keeps the native title unless the starting options give one.
        title = Optional.ofNullable(context.getOptions().getTitle()).orElse(title);
      } else {
        this.context = new LinkedHashMap<>();
        channelKey = ChannelContexts.channelKey("headless", handle.getHandle());
        windowId = localWindowId;
      }
      // Receives the starting context's channel; register sets the caller's once its options are applied.
      this.localWindow = new LocalWindow(localWindowId, handle, channel);
    }

    @Override
    public String windowId() {
      return this.windowId;
    }

    @Override
    public LocalWindow localWindow() {
      return this.localWindow;
    }
    
    public WindowHandle<?> getHandle() {
      return this.handle;
    }
    
    @Override
    public String getTitle() {
      return this.title;
    }
    
    @Override
    public void updateTitle(final String title) {
      this.title = title;      
    }
    
    @Override
    public CompletionStage<?> changeTitle(String title) {
      // Only the builder's title changes; the native window's title is not touched.
      log.debug("Changed title from '{}' to '{}' for headless window {}", this.title, title, handle);
      title(title);
      return future;
    }
  
    @Override
    public CompletionStage<?> changeChannel(@Nullable String channel) {
      // The local channel is updated only when changeChannelContext emits a value; if it completes
      // empty or fails, the field keeps its old value.
      return channelsMono.flatMap(channels -> channels.changeChannelContext(channelKey, channel))
        .doOnNext(s -> {
            log.debug("Changed channel from '{}' to '{}' for headless window {}", this.channel, channel, handle);
            channel(channel);
        })
        .toFuture();
    }

    @Override
    public InternalBounds getBounds() {
      return this.bounds;
    }
    
    @Override
    public void updateBounds(InternalBounds bounds) {
      this.bounds = bounds;
    }

    @Override
    public CompletionStage<?> changeBounds(InternalBounds bounds) {
      log.debug("Changed headless window '{}' position to '{}'", handle, bounds);
      // Only AWT windows are moved; for other sources the request is only logged.
      if (handle.getSource() instanceof java.awt.Window) {
        ((java.awt.Window) handle.getSource())
          .setBounds(bounds.getLeft(), bounds.getTop(), bounds.getWidth(), bounds.getHeight());
      }
      return future;
    }
  
    @Override
    public void updateState(WindowState state) {
      this.state = state;
    }
  
    @Override
    public WindowState getState() {
      return this.state;
    }
    
    @Override
    public CompletionStage<?> changeState(@Nullable WindowState state) {
      log.debug("Changed headless window '{}' state to '{}'", handle, state);
      // A null state clears only the ICONIFIED bit, and MINIMIZED or MAXIMIZED set their bits on
      // top of the current state. For example, minimizing a maximized frame goes from 6 to 7, and
      // null then restores 6. NORMAL resets the state to 0.
      if (handle.getSource() instanceof Frame) {
        int current = ((Frame) handle.getSource()).getExtendedState();
        if (state == null) {
          if ((current & Frame.ICONIFIED) != 0) {
            ((Frame) handle.getSource()).setExtendedState(current & (~Frame.ICONIFIED));
          }
        } else if (WindowState.MINIMIZED.equals(state)) {
          ((Frame) handle.getSource()).setExtendedState(current | Frame.ICONIFIED);
        } else if (WindowState.MAXIMIZED.equals(state)) {
          ((Frame) handle.getSource()).setExtendedState(current | Frame.MAXIMIZED_BOTH);
        } else if (WindowState.NORMAL.equals(state)) {
          ((Frame) handle.getSource()).setExtendedState(Frame.NORMAL);
        }
      }
      return future;
    }
    
    @Override
    public boolean isVisible() {
      return this.visible;
    }

    @Override
    public void updateVisibility(boolean visible) {
      this.visible = visible;
      
    }
    
    @Override
    public CompletionStage<?> changeVisibility(boolean visible) {
      // Visibility and collapse requests are only logged; the local flags change only through the
      // update methods.
      log.debug("Changed headless window '{}' visibility to '{}'", handle, visible);
      return future;
    }
    
    @Override
    public boolean isCollapsed() {
      return collapsed;
    }

    @Override
    public void updateCollapsed(boolean collapsed) {
      this.collapsed = collapsed;
    }
    
    @Override
    public CompletionStage<?> changeCollapsed(@Nullable Boolean collapsed) {
      log.debug("Changed headless window '{}' collapsed to '{}'", handle, collapsed);
      return future;
    }

    @Override
    public boolean isFocused() {
      return this.focused;
    }

    @Override
    public void updateFocus(boolean focused) {
      this.focused = focused;      
    }
  
    @Override
    public CompletionStage<?> requestFocus() {
      if (handle.getSource() instanceof java.awt.Window) {
        ((java.awt.Window) handle.getSource()).requestFocus();
      }
      return future;
    }

    @Override
    public Map<String, Object> getContext() {
      // A read-only but live view, so it reflects later updateContext calls.
      return Collections.unmodifiableMap(context);
    }
  
    @Override
    public void updateContext(Map<String, Object> context) {
      // Replaces the whole content rather than merging with it.
      this.context.clear();
      this.context.putAll(context);
    }

    @Override
    public CompletionStage<?> changeContext(Map<String, Object> context) {
      // The peer's stage is not awaited, so the caller gets the completed stage whether or not the
      // peer's change succeeds.
      interopPeer.changeContext(context);
      return future;
    }

    @Override
    public Optional<ChannelKey> channelKey() {
      // channelEnabled comes from the starting options' show-link flag when there is a starting
      // context.
      return channelEnabled ? Optional.of(channelKey) : Optional.empty();
    }

    @Override
    public CompletionStage<AsynchronousCloseable> addClosingHandler(WindowClosingEventHandler eventHandler) {
      return interopPeer.addClosingHandler(eventHandler);
    }

    @Override
    public CompletionStage<List<PreventClosingOptions>> processOnClosing() {
      return interopPeer.processOnClosing();
    }

    @Override
    public CompletionStage<?> addFrameButton(String buttonName, ButtonOptions buttonOptions) {
      return interopPeer.addFrameButton(buttonName, buttonOptions);
    }

    @Override
    public CompletionStage<?> removeFrameButton(String buttonName) {
      return interopPeer.removeFrameButton(buttonName);
    }

    @Override
    public CompletionStage<?> resetButtons(WindowButtons buttons) {
      return interopPeer.resetButtons(buttons);
    }

    @Override
    public CompletionStage<WindowButtons> getButtons() {
      return interopPeer.getButtons();
    }

    @Override
    public CompletionStage<Void> onClose() {
      return close;
    }

    @Override
    public CompletionStage<Void> closeAsync() {
      // WINDOW_REMOVED is sent first; if sending fails, the returned stage fails and onClose stays
      // pending.
      String data = messageFactory.createRemoveWindowData(localWindow.getId());
      return sendGdSwEvent(CrossProcessEvent.WINDOW_REMOVED, data)
          .thenCompose(ignore -> {
            log.debug("Closed headless window {}", handle);
            completeClose();
            return close;
          });
    }

    /**
     * Completing this stage also removes the gateway listener that register added for this window.
     */
    @Override
    public void completeClose() {
      close.complete(null);
    }

    /**
     * Used by register as the time limit for peer registration.
     */
    public Duration timeout() {
      return timeout;
    }
  }
}
