package com.ixrevel.sticky.windows.desktop;

import com.ixrevel.sticky.windows.StickyWindowsException;
import com.ixrevel.sticky.windows.spi.LocalWindow;
import com.ixrevel.sticky.windows.spi.StickyWindowServiceProvider;

import java.awt.Rectangle;
import java.awt.Window;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *    Service Provider Implementation for handling Java AWT and Swing Desktop windows
 */
public class JavaDesktop implements StickyWindowServiceProvider {

    private static final Logger logger = LoggerFactory.getLogger(JavaDesktop.class);

    /**
     * Cached field for extracting the java.awt.Component peer
     */
    static Field PEER_FIELD;

    /**
     * Cached method for calling sun.awt.windows.WComponentPeer.getHWnd
     * Loaded using the MethodHandle in order to avoid compile-time dependency of internal classes
     */
    static MethodHandle HWND_METHOD_HANDLE;

    static {
        // Runs once per class load. On failure both fields stay null, and supports and getHwnd
        // check for that.
        init();
    }

    private static void init() {
        try {
            final Class<?> componentCls = Class.forName("java.awt.Component");
            PEER_FIELD = componentCls.getDeclaredField("peer");
            // The peer field is private. If access is refused, the error is caught below and the
            // provider is disabled.
            PEER_FIELD.setAccessible(true);

            // This peer class is Windows-specific, so elsewhere the lookup fails and supports
            // returns false.
            final Class<?> wComponentPeerClass = Class.forName("sun.awt.windows.WComponentPeer");
            Method hwndMethod = wComponentPeerClass.getDeclaredMethod("getHWnd");
            HWND_METHOD_HANDLE = MethodHandles.lookup().unreflect(hwndMethod);
        } catch (Throwable e) {
            // Both are reset so a partial success cannot leave PEER_FIELD set while the handle is
            // missing.
            PEER_FIELD = null;
            HWND_METHOD_HANDLE = null;

            logger.debug("Failed to initialize JavaDesktop", e);
        }
    }

    /**
     * Called by the {@link StickyWindowServiceProvider} base in order to determine if the the provide handles this class
     * @param clazz The local application's window class to examine
     * @return True if the accepting class is {@link java.awt.Window} or its derivative. False otherwise.
     */
    @Override
    public boolean supports(final Class<?> clazz) {
        return PEER_FIELD != null
                && Window.class.isAssignableFrom(clazz);
    }

    @Override
    public LocalWindow createLocalWindow(final Object window) {
        // The cast is unchecked. Pass only objects for which supports returned true.
        return new JavaDesktopWindow((Window) window);
    }

    /**
     * Attempts to obtain the Win32 window HWND, for use by OS-wide API.
     * @param window The window to extract the handle from
     * @return The Win32 HWND. If the window is not yet displayable, it is first shown off-screen
     * (at -30000,-30000) as a utility window that does not request focus. An exception will be thrown
     * if there is any unexpected error at the time of call.
     */
    public static long getHwnd(Window window) {
        if (PEER_FIELD == null) {
            throw new StickyWindowsException("JavaDesktop is not initialized");
        }
        // Holds the AWT tree lock so the displayable check and the off-screen show are not
        // interleaved with other component-tree changes.
        synchronized (window.getTreeLock()) {
            if (!window.isDisplayable()) {
                Rectangle bounds = window.getBounds();
                // The window is placed far off-screen so it gets a native peer and HWND without
                // appearing on the visible desktop.
                bounds.x = -30000;
                bounds.y = -30000;
                window.setBounds(bounds);
                window.setAutoRequestFocus(false);
                window.setType(Window.Type.UTILITY);
                window.setVisible(true);
            }
        }

        try {
            Object peer = PEER_FIELD.get(window);
            // invoke returns Object, and the cast unboxes it to long. Any failure here is wrapped
            // in StickyWindowsException.
            return (long) HWND_METHOD_HANDLE.invoke(peer);
        } catch (Throwable e) {
            throw new StickyWindowsException("Unable to retrieve window handle from java.awt.Window(" + window.getClass().getName() + ")", e);
        }
    }
}
