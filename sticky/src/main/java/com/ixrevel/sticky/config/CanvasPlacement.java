/*
 * Plain value holder extending Placement: every field is set once in the constructor and read
 * through getters, and toString lists them all.
 */
package com.ixrevel.sticky.config;

/**
 * Describes placement of component inside a canvas: its lane, its position in the lane and its
 * tab within a tab-group.
 */
public class CanvasPlacement extends Placement {
    private final String canvasId;
    /**
     * Stored as given; nothing here checks that the lane, the position or the tab index is
     * non-negative.
     */
    private final int lane;
    private final int positionInLane;
    private final String tabGroupId;
    private final String tabTitle;
    private final int tabIndex;
    /**
     * Nothing here makes sure that only one tab in a group is marked selected.
     */
    private final boolean selected;

    public CanvasPlacement(final String canvasId, final int lane, final int positionInLane, final String tabGroupId,
                           final String tabTitle, final int tabIndex, final boolean selected) {
        this.canvasId = canvasId;
        this.lane = lane;
        this.positionInLane = positionInLane;
        this.tabGroupId = tabGroupId;
        this.tabTitle = tabTitle;
        this.tabIndex = tabIndex;
        this.selected = selected;
    }

    public String getCanvasId() {
        return canvasId;
    }

    public int getLane() {
        return lane;
    }

    public int getPositionInLane() {
        return positionInLane;
    }

    public String getTabGroupId() {
        return tabGroupId;
    }

    public String getTabTitle() {
        return tabTitle;
    }

    public int getTabIndex() {
        return tabIndex;
    }

    public boolean isSelected() {
        return selected;
    }

    @Override
    public String toString() {
        // The single quotes wrap each string, so a null id or title prints as 'null'; the boolean
        // prints as true or false.
        return String.format("CanvasPlacement{canvasId='%s', lane=%d, positionInLane=%d, tabGroupId='%s', tabTitle='%s', "
                             + "tabIndex=%d, selected=%s}", canvasId, lane, positionInLane, tabGroupId, tabTitle, tabIndex, selected);
    }
}
