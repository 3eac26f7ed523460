package com.ixrevel.sticky.windows;

import com.ixrevel.sticky.config.Bounds;

import java.util.Map;

/**
 * A window registered with Agent. getId is the Agent-side id, getLocalId is the inner window's id,
 * and getLinkId returns the native handle as a String.
 */
public interface Window {

    /**
     * The window id in Agent. Can be used if you want to refer to this window from outside.
     * @return the window id for Agent
     */
    String getId();

    /**
     * The 'local' id (the id for the inner window).
     * @return the 'local' id of the window
     */
    String getLocalId();

    /**
     * The desktop window handle for the window (Windows only)
     * @return the window handle
     */
    String getLinkId();

    /**
     * Change the title of the window in Agent
     * @param title the new title
     */
    void changeTitle(final String title);

    /**
     * Change the desktop Handle of the window (Windows only)
     * @param linkId the new window handle
     */
    void changeLinkId(String linkId);

    /**
     * Unregister this window from Agent
     */
    void unregister();

    /**
     * Change window bounds
     * @param bounds the new bounds
     */
    void changeBounds(Bounds bounds);

    /**
     * Hint Agent to change the visibility of window
     * @param visible the new visibility state
     */
    void changeVisibility(boolean visible);

    /**
     * The last saved context of the window in Agent
     * @return the last saved context
     */
    Map<String, Object> getContext();
}
