package com.ixrevel.glue.desktop.windows;

import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;

/**
 * Registers native windows with the platform and lists the windows it knows.
 */
public interface WindowManager {

    List<Window> list();

    <W> boolean isWindowSupported(W window);

    /**
     * @throws WindowManagerException if the native handle of the window cannot be obtained
     */
    <W> WindowHandle<W> getWindowHandle(W window);

    /**
     * The options action runs on a builder seeded from the starting context, if any.
     */
    CompletionStage<Window> register(WindowRegistration registration, Consumer<WindowOptions.Builder<?>> options);
}
