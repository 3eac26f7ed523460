/*
 * Handles a single window registration. It builds sticky options from starting-context defaults,
 * the caller's options action and, when no title is set, the native frame title. It then registers
 * the frame with StickyWindows along with a context map. registerWith has to run before
 * getInitialChannel or getRegistrationTimeout return the values the caller set.
 */
package com.ixrevel.glue.internal.windows.sticky;

import com.ixrevel.glue.desktop.windows.WindowHandle;
import com.ixrevel.glue.desktop.windows.WindowOptions;
import com.ixrevel.glue.internal.core.Nullable;
import com.ixrevel.glue.internal.env.StartingContext;
import com.ixrevel.sticky.config.Options;
import com.ixrevel.sticky.windows.StickyWindows;
import com.ixrevel.sticky.windows.Window;
import com.ixrevel.sticky.windows.spi.LocalWindow;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class StickyWindowRegistrar {
    private static final Logger log = LoggerFactory.getLogger(StickyWindowRegistrar.class);

    private final WindowHandle<?> handle;
    @Nullable
    private final StartingContext startingContext;
    private final StickyWindowManager.StickyOptionsBuilder<?> builder;

    @Nullable
    private String initialChannel;

    StickyWindowRegistrar(WindowHandle<?> handle, @Nullable StartingContext startingContext) {
        this.handle = handle;
        this.startingContext = startingContext;
        // The options builder is seeded with the starting-context options when a context exists.
        this.builder = new StickyWindowManager.StickyOptionsBuilder<>(handle, startingContext == null ? null : startingContext.getOptions());
    }

    Duration getRegistrationTimeout() {
        // Reflects a timeout set by the options action only after registerWith has run it.
        return builder.timeout();
    }

    @Nullable
    public String getInitialChannel() {
        return initialChannel;
    }

    Options processStickyOptions(Consumer<WindowOptions.Builder<?>> optionsAction) {
        // The action runs after the starting-context values are loaded, so its setters take
        // precedence.
        optionsAction.accept(builder);

        // fall back to the native frame title when no title was provided
        if ((startingContext == null || startingContext.getOptions().getTitle() == null)
                && builder.getTitle() == null) {
            LocalWindow frame = getFrameFromHandle();
            if (frame.hasTitle()) {
                builder.title(frame.getTitle());
            }
        }

        return builder.buildStickyOptions();
    }

    /**
     * Returns the starting context's own map as is, or a new empty LinkedHashMap when there is no
     * context or it has no map.
     */
    private Map<String, Object> windowContextFromStartingContext() {
        Map<String, Object> context;

        if (startingContext == null) {
            context = new LinkedHashMap<>();
        } else {
            context = startingContext.getContext();
        }

        if (context == null) {
            context = new LinkedHashMap<>();
        }

        return context;
    }

    private LocalWindow getFrameFromHandle() {
        Object source = handle.getSource();
        // A new local window is created on each call, once in registerWith and again if the title
        // fallback is needed.
        return StickyWindows.createLocalWindow(source);
    }

    Window registerWith(StickyWindows stickyWindows, Consumer<WindowOptions.Builder<?>> optionsAction) {
        LocalWindow frame = getFrameFromHandle();
        Options stickyOptions = processStickyOptions(optionsAction);

        // The initial channel is set only when the link is shown; for example, showLink false with
        // a link id of "x" gives null.
        initialChannel = !stickyOptions.isShowLink() ? null : stickyOptions.getLinkId();

        Map<String, Object> context = windowContextFromStartingContext();
        log.info("Registering {} with sw options {}", handle, stickyOptions);
        return stickyWindows.register(frame, null, stickyOptions, context);
    }
}
