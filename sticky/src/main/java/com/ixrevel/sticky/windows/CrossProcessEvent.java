/*
 * Names the events exchanged with the agent, each with a numeric value and a text code. The first
 * ten constants have values 0 to 9, and the five CHANGE_ constants have 10000 to 10004.
 * StickyWindows sends WINDOW_ADDED, WINDOW_REMOVED and the CHANGE_ events.
 */
package com.ixrevel.sticky.windows;

public enum CrossProcessEvent {
    
    HELLO(0, "Hello"),
    BYE(1, "Bye"),
    WINDOW_ADDED(2, "WindowAdded"),
    WINDOW_REMOVED(3, "WindowRemoved"),
    TITLE_CHANGED(4, "TitleChanged"),
    SHOW_LINK_CHANGED(5, "ShowLinkChanged"),
    LINK_ID_CHANGED(6, "LinkIdChanged"),
    IS_VISIBLE_CHANGED(7, "IsVisibleChanged"),
    BOUNDS_CHANGED(8, "BoundsChanged"),
    WINDOW_FOCUS_CHANGED(9, "WindowFocusChanged"),
    CHANGE_TITLE(10000, "ChangeTitle"),
    CHANGE_SHOW_LINK(10001, "ChangeShowLink"),
    CHANGE_LINK_ID(10002, "ChangeLinkId"),
    CHANGE_IS_VISIBLE(10003, "ChangeIsVisible"),
    CHANGE_BOUNDS(10004, "ChangeBounds");

    private final int value;
    private final String code;

    CrossProcessEvent(final int value, final String code) {
        this.value = value;
        this.code = code;
    }

    public int getValue() {
        return value;
    }

    public String getCode() {
        return code;
    }
}
