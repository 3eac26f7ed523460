package com.ixrevel.glue.desktop.windows;

import java.util.concurrent.CompletionStage;

/**
 * Asked when the platform is about to close a window.
 */
@FunctionalInterface
public interface WindowClosingEventHandler {

    CompletionStage<PreventClosingOptions> handleWindowClosing();
}
