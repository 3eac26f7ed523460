/*
 * Adapts a JavaFX window to LocalWindow, taking its handle from JavaFx.getHwnd and its title only
 * through Stage.
 */
package com.ixrevel.sticky.windows.javafx;

import com.ixrevel.sticky.windows.spi.LocalWindow;

import javafx.stage.Stage;
import javafx.stage.Window;

class JavaFxWindow implements LocalWindow {

    private final Window window;

    JavaFxWindow(Window window) {
        this.window = window;
    }

    @Override
    public long getWindowHandle() {
        return JavaFx.getHwnd(window);
    }

    @Override
    public boolean hasTitle() {
        return window instanceof Stage;
    }

    /**
     * Only valid when hasTitle is true; any other window fails the Stage cast.
     */
    @Override
    public String getTitle() {
        return ((Stage) window).getTitle();
    }

    @Override
    public void setTitle(String title) {
        ((Stage) window).setTitle(title);
    }
}
