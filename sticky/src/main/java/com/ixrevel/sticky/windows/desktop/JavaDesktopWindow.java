/*
 * Adapts an AWT window to LocalWindow, taking its handle from JavaDesktop.getHwnd and its title
 * only through Frame.
 */
package com.ixrevel.sticky.windows.desktop;

import com.ixrevel.sticky.windows.spi.LocalWindow;

import java.awt.Frame;
import java.awt.Window;

class JavaDesktopWindow implements LocalWindow {

    private final Window window;

    JavaDesktopWindow(Window window) {
        this.window = window;
    }

    @Override
    public long getWindowHandle() {
        return JavaDesktop.getHwnd(window);
    }

    @Override
    public boolean hasTitle() {
        return window instanceof Frame;
    }

    /**
     * Only valid when hasTitle is true; any other window fails the Frame cast.
     */
    @Override
    public String getTitle() {
        return ((Frame) window).getTitle();
    }

    @Override
    public void setTitle(String title) {
        ((Frame) window).setTitle(title);
    }
}
