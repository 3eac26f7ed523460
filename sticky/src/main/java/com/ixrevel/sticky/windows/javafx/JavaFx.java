package com.ixrevel.sticky.windows.javafx;

import com.ixrevel.sticky.windows.StickyWindowsException;
import com.ixrevel.sticky.windows.spi.LocalWindow;
import com.ixrevel.sticky.windows.spi.StickyWindowServiceProvider;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.Arrays;

import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaFx implements StickyWindowServiceProvider {

    private static final Logger logger = LoggerFactory.getLogger(JavaFx.class);

    /**
     * Cached method for extracting an internal {@link javafx.stage.Window} peer that stores other internal low level data
     * Loaded using the MethodHandle in order to avoid compile-time dependency of internal classes
     */
    static MethodHandle GET_PEER_METHOD_HANDLE;

    /**
     * Cached method for calling com.sun.javafx.tk.TKStage.getRawHandle
     * Loaded using the MethodHandle in order to avoid compile-time dependency of internal classes
     */
    static MethodHandle GET_RAW_HANDLE_METHOD_HANDLE;

    static {
        try {
            final Class<?> windowCls = Class.forName("javafx.stage.Window");
            final Method[] declaredMethods = windowCls.getDeclaredMethods();
            // The peer getter is named getPeer or impl_getPeer depending on the JavaFX release.
            // Whichever is found is used.
            Method getPeerMethod = Arrays.stream(declaredMethods)
                    .filter(method -> method.getName().equals("getPeer") || method.getName().equals("impl_getPeer"))
                    .findAny()
                    .orElseThrow(() -> new StickyWindowsException("Could not method to obtain the peer"));
            // The getter is not public, so access must be opened before unreflect.
            getPeerMethod.setAccessible(true);
            GET_PEER_METHOD_HANDLE = MethodHandles.lookup().unreflect(getPeerMethod);

            final Class<?> tkStageClass = Class.forName("com.sun.javafx.tk.TKStage");
            Method getRawHandleMethod = tkStageClass.getDeclaredMethod("getRawHandle");
            GET_RAW_HANDLE_METHOD_HANDLE = MethodHandles.lookup().unreflect(getRawHandleMethod);
        } catch (Throwable e) {
            // The handles stay null on failure, and supports then returns false.
            logger.debug("Failed to initialize JavaFx", e);
        }
    }

    @Override
    public boolean supports(final Class<?> clazz) {
        if (GET_PEER_METHOD_HANDLE == null) {
            return false;
        }
        return Window.class.isAssignableFrom(clazz);
    }

    @Override
    public LocalWindow createLocalWindow(final Object window) {
        if (GET_PEER_METHOD_HANDLE == null) {
            throw new IllegalStateException("JavaFx is not initialized");
        }
        return new JavaFxWindow((Window) window);
    }

    public static long getHwnd(Window window) {
        if (GET_PEER_METHOD_HANDLE == null) {
            throw new IllegalStateException("JavaFx is not initialized");
        }
        // A hidden window has no native handle yet, so it is moved off-screen and shown first.
        if (!window.isShowing()) {
            window.setX(-30000.);
            window.setY(-30000.);

            // Only a Stage is shown. initStyle must come before the first show, so a stage shown
            // before keeps its style; show must run on the JavaFX Application Thread.
            if (window instanceof Stage) {
                // Undecorated!
                try {
                    ((Stage) window).initStyle(StageStyle.UNDECORATED);
                } catch (IllegalStateException shownBefore) {
                    // shown before: it keeps the style it has
                }
                ((Stage) window).show();
            }
        }

        try {
            Object peer = GET_PEER_METHOD_HANDLE.invoke(window);
            // invoke returns Object, and the cast unboxes it to long. Failures are wrapped in
            // StickyWindowsException.
            return (long) GET_RAW_HANDLE_METHOD_HANDLE.invoke(peer);
        } catch (Throwable e) {
            throw new StickyWindowsException("Unable to retrieve window handle from javafx.stage.Window(" + window.getClass().getName() + ")", e);
        }
    }
}
