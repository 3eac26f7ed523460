package com.ixrevel.glue.desktop.layouts;

/**
 * The layout being saved.
 */
public interface LayoutSaveRequest {

    String getLayoutName();

    LayoutType getLayoutType();
}
