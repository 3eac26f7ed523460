package com.ixrevel.sticky.windows.spi;

/**
 * Exposes the handle and the title of a local desktop window.
 * Created by the individual {@link StickyWindowServiceProvider} "addons".
 */
public interface LocalWindow {

    /**
     * Returns the Win32 HWND as a long. Implementations may show a hidden window to obtain it.
     */
    long getWindowHandle();

    boolean hasTitle();

    String getTitle();

    void setTitle(String title);
}
