package com.ixrevel.sticky.windows.spi;

/**
 * Exposes the ability to provide custom platform Desktop window integration support.
 */
public interface StickyWindowServiceProvider {

    /**
     * Determines if the accepting object is supported by the current {@link StickyWindowServiceProvider} instance
     * @param window The local application's window object to examine
     * @return True if the accepting instance is supported. False otherwise.
     */
    default boolean supports(final Object window) {
        // A null object reaches the class overload as a null class, so that overload decides what
        // null means.
        return supports(window != null ? window.getClass() : null);
    }

    /**
     * Determines if the accepting class is supported by the current {@link StickyWindowServiceProvider} instance
     * @param clazz The local application's window class to examine
     * @return True if the accepting class is supported. False otherwise.
     */
    boolean supports(final Class<?> clazz);

    /**
     * Wraps the local window object so that its handle and title can be obtained.
     * The implementation details are to be provided by the addon itself.
     *
     * @param window The local application's window object.
     * @return The representation of the window object - getter of Win32 HWND and getter/setter for the currently displayed window title.
     */
    LocalWindow createLocalWindow(final Object window);
}
