/*
 * Registers native windows with the sticky-windows library and wraps each one in a peer tracked by
 * the interop window manager. register first looks up the starting context for the instance id. It
 * then uses a StickyWindowRegistrar to turn the caller's options callback into sticky Options and
 * register the native frame. The resulting sticky window goes to registerPeer, together with a
 * factory that builds a StickyWindowPeer and the timeout collected by the options builder.
 * StickyOptionsBuilder copies each WindowOptions setter into a sticky Options.Builder, so the
 * generic option state and the library options change together.
 */
package com.ixrevel.glue.internal.windows.sticky;

import com.ixrevel.glue.core.GlueException;
import com.ixrevel.glue.core.interop.Interop;
import com.ixrevel.glue.desktop.windows.Window;
import com.ixrevel.glue.desktop.windows.WindowButtons;
import com.ixrevel.glue.desktop.windows.WindowHandle;
import com.ixrevel.glue.desktop.windows.WindowManagerException;
import com.ixrevel.glue.desktop.windows.WindowMode;
import com.ixrevel.glue.desktop.windows.WindowOnTopState;
import com.ixrevel.glue.desktop.windows.WindowOptions;
import com.ixrevel.glue.desktop.windows.WindowRegistration;
import com.ixrevel.glue.internal.InternalContext;
import com.ixrevel.glue.internal.channels.ChannelContexts;
import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.CompletableFutures;
import com.ixrevel.glue.internal.core.Nullable;
import com.ixrevel.glue.internal.env.StartingContextProvider;
import com.ixrevel.glue.internal.windows.InteropWindowManager;
import com.ixrevel.sticky.config.Options;
import com.ixrevel.sticky.config.Placement;
import com.ixrevel.sticky.config.ScreenPlacement;
import com.ixrevel.sticky.config.StandardButtons;
import com.ixrevel.sticky.config.WindowType;
import com.ixrevel.sticky.windows.MessageFactory;
import com.ixrevel.sticky.windows.StickyWindows;
import com.ixrevel.sticky.windows.spi.LocalWindow;

import java.time.Duration;
import java.util.EnumSet;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;

import reactor.core.publisher.Mono;

public class StickyWindowManager extends InteropWindowManager {

    /**
     * One library instance per manager, bound to the application name and message factory; every
     * registration made by register goes through it.
     */
    private final StickyWindows stickyWindows;
    private final StartingContextProvider startingContextProvider;

    public StickyWindowManager(Interop interop,
                               Mono<ChannelContexts> channels,
                               InternalContext dependencies,
                               String applicationName,
                               MessageFactory messageFactory,
                               StartingContextProvider startingContextProvider) {
        super(
                interop,
                channels,
                messageFactory,
                dependencies.getScheduler(),
                dependencies.getConnection());
        // A null applicationName is rejected here, before the library instance is created; the
        // check message calls it "identity".
        stickyWindows = StickyWindows.forIdentityAndApplicationMessageFactory(
                Check.notNull(applicationName, "identity"), messageFactory);
        this.startingContextProvider = startingContextProvider;
    }

    @Override
    public <W> boolean isWindowSupported(W window) {
        return StickyWindows.supports(window);
    }

    @Override
    public <W> WindowHandle<W> getWindowHandle(W window) {
        LocalWindow localWindow = null;
        // Any exception from creating the local window is rethrown as WindowManagerException, so
        // callers see a single exception type.
        try {
            localWindow = StickyWindows.createLocalWindow(window);
        } catch (Exception ex) {
            throw new WindowManagerException("Unable to get window hwnd", ex);
        }

        // Pairs the caller's window object with the native handle reported by the library's local
        // window.
        return WindowHandle.of(window, localWindow.getWindowHandle());
    }

    @Override
    public CompletionStage<Window> register(WindowRegistration request, Consumer<WindowOptions.Builder<?>> optionsAction) {
        // thenCompose makes registration wait for the starting-context lookup; the registrar
        // accepts a null context and then uses the caller's options only.
        return startingContextProvider
                .getStartingContext(request.getInstanceId())
                .thenCompose(startingContext -> {
                    WindowHandle<?> handle = request.getHandle();
                    // A new registrar per registration; it computes the initial channel inside
                    // registerWith, so the peer factory below must read getInitialChannel only
                    // after that call.
                    final StickyWindowRegistrar registrar = new StickyWindowRegistrar(handle, startingContext);
                    try {
                        com.ixrevel.sticky.windows.Window sticky = registrar.registerWith(stickyWindows, optionsAction);
                        // The peer is keyed by the sticky window id, and registration is bounded
                        // by the timeout the options callback left on the builder.
                        return registerPeer(sticky.getId(),
                                (delegate, stickyWindow) -> new StickyWindowPeer(delegate, stickyWindow, handle, registrar.getInitialChannel()),
                                sticky, registrar.getRegistrationTimeout());
                    } catch (Exception ex) {
                        // A synchronous failure from option processing or library registration
                        // becomes a failed stage carrying the exception itself.
                        return CompletableFutures.<Window>failedFuture(ex);
                    }
                });
    }

    /**
     * Self-typed builder; each override writes the value into the sticky Options.Builder and then
     * calls super so the inherited WindowOptions state holds the same value.
     */
    public static class StickyOptionsBuilder <B extends StickyOptionsBuilder<B>> extends WindowOptions.Builder<B> {

        private final Options.Builder builder;

        protected StickyOptionsBuilder(WindowHandle<?> handle, @Nullable Options options) {
            super(handle);

            if (options == null) {
                log.debug("Registering window [{}] with user options", handle);

            } else {
                log.debug("Registering window [{}] with starting context options", handle);
            }

            // Starting-context options, when present, seed the sticky builder, so later setter
            // calls override only the fields they touch.
            builder = options == null ? Options.builder() :
                    Options.builder(options);

            // Initial on-top state comes from the starting-context options: ALWAYS if
            // isAlwaysOnTop, otherwise YES if the placement is an on-top ScreenPlacement,
            // otherwise NO. For example, alwaysOnTop false with an on-top ScreenPlacement gives
            // YES, and null options give NO.
            WindowOnTopState onTopScreenPlacementState =
                    options != null
                            && options.getPlacement() instanceof ScreenPlacement
                            && ((ScreenPlacement)options.getPlacement()).isOnTop()
                                ? WindowOnTopState.YES
                                : WindowOnTopState.NO;

            // onTopState is the inherited builder field; it is assigned here without going through
            // the setter.
            onTopState = options != null && options.isAlwaysOnTop() ?
                    WindowOnTopState.ALWAYS : onTopScreenPlacementState;
        }

        @Override
        public B title(String title) {
            builder.withTitle(title);
            return super.title(title);
        }

        @Override
        public B channel() {
            // Only turns link display on; any link id already in the sticky builder is kept.
            builder.withShowLink(true);
            return super.channel();
        }

        @Override
        public B channel(String channel) {
            builder.withShowLink(true).withLinkId(channel);
            return super.channel(channel);
        }

        @Override
        public B disableChannel() {
            // Hides the link but leaves any link id in place; the registrar then treats the
            // initial channel as null because isShowLink is false.
            builder.withShowLink(false);
            return super.disableChannel();
        }

        @Override
        public B mode(WindowMode mode) {
            // Only FLAT and TAB map to sticky window types; any other mode throws before super is
            // called, so the inherited mode stays unchanged, and a null mode fails on the switch
            // itself.
            switch (mode) {
                case FLAT:
                    builder.withWindowType(WindowType.FLAT);
                    break;
                case TAB:
                    builder.withWindowType(WindowType.TAB);
                    break;
                default:
                    throw new GlueException("Unhandled window mode: " + mode);
            }

            return super.mode(mode);
        }

        @Override
        public B onTopState(WindowOnTopState onTopState) {
            // The value is kept only in the inherited state; buildStickyOptions later turns it
            // into placement and always-on-top settings.
            return super.onTopState(onTopState);
        }

        @Override
        public B windowButtons(WindowButtons windowButtons) {
            // Null resets the inherited buttons to defaults but leaves the sticky builder's
            // standard buttons as they were, including any from the starting context.
            if (windowButtons == null) {
                return super.windowButtons(WindowButtons.defaultButtonOptions());
            }

            EnumSet<StandardButtons> standardButtons = extractStandardButtonsFromWindowButtons(windowButtons);
            builder.withStandardButtons(standardButtons);
            return super.windowButtons(windowButtons);
        }

        private static EnumSet<StandardButtons> extractStandardButtonsFromWindowButtons(WindowButtons windowButtons) {
            // Each enabled flag adds one button; for example, only close and minimize enabled
            // gives {CLOSE, MINIMIZE}, and no flags gives an empty set.
            EnumSet<StandardButtons> standardButtons = EnumSet.noneOf(StandardButtons.class);

            if (windowButtons.showCloseButton())
                standardButtons.add(StandardButtons.CLOSE);

            if (windowButtons.showCollapseButton())
                standardButtons.add(StandardButtons.COLLAPSE);

            if (windowButtons.showLockUnlockButton())
                standardButtons.add(StandardButtons.LOCK_UNLOCK);

            if (windowButtons.showMaximizeButton())
                standardButtons.add(StandardButtons.MAXIMIZE);

            if (windowButtons.showMinimizeButton())
                standardButtons.add(StandardButtons.MINIMIZE);

            return standardButtons;
        }

        public Options buildStickyOptions() {
            // The built options are copied into a second builder so placement and always-on-top
            // can be set from onTopState without changing the collected values.
            final Options options = builder.build();
            final Options.Builder resultBuilder = Options.builder(options);
            final Placement placement = options.getPlacement();

            // Only a missing placement or a ScreenPlacement is adjusted; any other placement type
            // is kept, and only the always-on-top flag is applied to it.
            if (placement == null
                    || placement instanceof ScreenPlacement) {
                if (onTopState != WindowOnTopState.NO) {
                    // YES or ALWAYS produces a copy of the screen placement with onTop set to
                    // true.
                    resultBuilder.withPlacement(new ScreenPlacement.Builder((ScreenPlacement) placement)
                            .withOnTop(true).build());
                } else if (placement == null) {
                    // With NO and no placement, a default ScreenPlacement is supplied; an existing
                    // ScreenPlacement is kept as it is, including its own onTop flag.
                    resultBuilder.withPlacement(new ScreenPlacement.Builder().build());
                }
            }

            // Only ALWAYS sets alwaysOnTop; YES gives an on-top screen placement with alwaysOnTop
            // false.
            return resultBuilder.withAlwaysOnTop(onTopState == WindowOnTopState.ALWAYS).build();
        }

        protected String getTitle() {
            // Read from the sticky builder, so it includes a title taken from the starting
            // context; the registrar uses it to decide whether to fall back to the frame title.
            return builder.getTitle();
        }

        Duration timeout() {
            // Inherited timeout, exposed package-wide so the registrar can pass it on to peer
            // registration.
            return timeout;
        }
    }
}
