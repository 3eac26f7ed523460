package com.ixrevel.sticky.config;

import java.util.Objects;

/**
 * Describes placement of component <i>(either window or gadget)</i> relative to the whole screen.
 *
 */
public class ScreenPlacement extends Placement {
    /**
     * All fields are final and set only from a Builder, so a built placement never changes.
     * bounds, relativeToEdge and windowState are never null after construction; tabGroupId,
     * relativeTo and restoreOptions may be null.
     */
    private final Bounds bounds;
    private final String tabGroupId;
    private final int tabIndex;
    private final String relativeTo;
    private final Edge relativeToEdge;
    private final boolean visible;
    private final boolean selected;
    private final boolean active;
    private final boolean onTop;
    private final boolean collapsed;
    private final boolean adjustDPIScaling;
    private final RestoreOptions restoreOptions;
    private final WindowState windowState;

    /**
     * Unset builder values become defaults here, not in the Builder. This lets a builder tell "not
     * set" apart from an explicit value until build time.
     */
    protected ScreenPlacement(Builder builder) {
        // With no bounds the component gets a 500 by 500 rectangle at left 10, top 10. Passing
        // null to withBounds gives the same result.
        bounds = builder.bounds == null ? new Bounds(10, 10, 500, 500) : builder.bounds;
        tabGroupId = builder.tabGroupId;
        // tabIndex is a primitive, so an unset builder yields 0. That cannot be told apart from an
        // explicit first tab.
        tabIndex = builder.tabIndex;
        relativeTo = builder.relativeTo;
        relativeToEdge = builder.relativeToEdge != null ? builder.relativeToEdge : Edge.DEFAULT;
        // A null Boolean means unset. visible, selected and active then default to true, and an
        // explicit false is kept.
        visible = builder.visible == null ? true : builder.visible;
        selected = builder.selected == null ? true : builder.selected;
        active = builder.active == null ? true : builder.active;
        // onTop, collapsed and adjustDPIScaling default to false when unset.
        onTop = builder.onTop == null ? false : builder.onTop;
        collapsed = builder.collapsed == null ? false : builder.collapsed;
        adjustDPIScaling = builder.adjustDPIScaling == null ? false : builder.adjustDPIScaling;
        // restoreOptions has no default and stays null when never set.
        restoreOptions = builder.restoreOptions;
        windowState = builder.windowState != null ? builder.windowState : WindowState.DEFAULT;
    }

    /**
     *  Builder is used to construct a {@link ScreenPlacement} instance
     *
     */
    public static class Builder {
        /**
         * The flag fields are boxed Booleans so that null can mean unset. The constructor then
         * picks the default, true or false, per flag.
         */
        private Bounds bounds;
        private String tabGroupId;
        private int tabIndex;
        private String relativeTo;
        private Edge relativeToEdge;
        private Boolean visible;
        private Boolean selected;
        private Boolean active;
        private Boolean onTop;
        private Boolean collapsed;
        private Boolean adjustDPIScaling;
        private RestoreOptions restoreOptions;
        private WindowState windowState;

        public Builder(){

        }

        /**
         * A null placement gives an empty builder, the same as the no-arg constructor. Flags
         * copied from an existing placement are already resolved, so they are explicit values and
         * defaults no longer apply to them.
         */
        public Builder(ScreenPlacement screenPlacement){
            if (screenPlacement != null) {
                this.bounds = screenPlacement.bounds;
                this.tabGroupId = screenPlacement.tabGroupId;
                this.tabIndex = screenPlacement.tabIndex;
                this.relativeTo = screenPlacement.relativeTo;
                this.relativeToEdge = screenPlacement.relativeToEdge;
                this.visible = screenPlacement.visible;
                this.selected = screenPlacement.selected;
                this.active = screenPlacement.active;
                this.onTop = screenPlacement.onTop;
                this.collapsed = screenPlacement.collapsed;
                this.adjustDPIScaling = screenPlacement.adjustDPIScaling;
                this.restoreOptions = screenPlacement.restoreOptions;
                this.windowState = screenPlacement.windowState;
            }
        }

        /**
         * Sets bounding rectangle of the placed component
         *
         * @param bounds the component bounding rectangle
         * @return the current {@code Builder} instance
         */
        public Builder withBounds(Bounds bounds) {
            // Null is allowed and makes build fall back to the default bounds.
            this.bounds = bounds;
            return this;
        }

        /**
         * Sets the id of the tab-group to which the placed component belongs
         *
         * @param tabGroupId Id of the tab-group to which the placed component belongs
         * @return the current {@code Builder} instance
         */
        public Builder withTabGroupId(String tabGroupId) {
            this.tabGroupId = tabGroupId;
            return this;
        }

        /**
         * Sets the tab index of the placed component within its tab-group
         *
         * @param tabIndex Tab index of the placed component within its tab-group
         * @return the current {@code Builder} instance
         */
        public Builder withTabIndex(int tabIndex) {
            this.tabIndex = tabIndex;
            return this;
        }

        /**
         * Sets the component relative to which the placed component is positioned
         *
         * @param relativeTo Id of the component relative to which the placed component is positioned
         * @return the current {@code Builder} instance
         */
        public Builder withRelativeTo(String relativeTo) {
            this.relativeTo = relativeTo;
            return this;
        }

        /**
         * Sets the edge of the component relative to which the placed component is positioned
         *
         * @param relativeToEdge Edge of the component relative to which the placed component is positioned
         * @return the current {@code Builder} instance
         */
        public Builder withRelativeToEdge(Edge relativeToEdge) {
            // Null is allowed and makes build use Edge.DEFAULT.
            this.relativeToEdge = relativeToEdge;
            return this;
        }

        /**
         * Sets whether the placed component is visible at the time of the save operation or not
         *
         * @param visible `true` if the placed component is visible at the time of the save operation; `false` otherwise
         * @return the current {@code Builder} instance
         */
        public Builder withVisible(Boolean visible) {
            // Null means unset, and build then uses true.
            this.visible = visible;
            return this;
        }

        /**
         * Sets whether the placed component is selected within its tab group at the time of the save operation or not
         *
         * @param selected `true` if the placed component is selected within its tab group at the time of the save operation; `false` otherwise
         * @return the current {@code Builder} instance
         */
        public Builder withSelected(Boolean selected) {
            // Null means unset, and build then uses true.
            this.selected = selected;
            return this;
        }

        /**
         * Sets whether the placed component is active at the time of the save operation or not
         *
         * @param active `true` if the placed component is active at the time of the save operation; `false` otherwise
         * @return the current {@code Builder} instance
         */
        public Builder withActive(Boolean active) {
            // Null means unset, and build then uses true.
            this.active = active;
            return this;
        }

        /**
         * Sets whether the placed component is always on top of all other windows at the time of the save operation or not
         *
         * @param onTop `true` if the placed component is always on top of all other windows at the time of the save operation; `false` otherwise
         * @return the current {@code Builder} instance
         */
        public Builder withOnTop(Boolean onTop) {
            // Null means unset, and build then uses false.
            this.onTop = onTop;
            return this;
        }

        /**
         * Sets whether the placed component is collapsed (window in rollup state) at the time of the save operation or not
         *
         * @param collapsed `true` if the placed component is collapsed (window in rollup state) at the time of the save operation; `false` otherwise
         * @return the current {@code Builder} instance
         */
        public Builder withCollapsed(Boolean collapsed) {
            // Null means unset, and build then uses false.
            this.collapsed = collapsed;
            return this;
        }

        /**
         * Sets whether bounds will be adjusted for DPI scaling when the placement is restored
         *
         * @param adjustDPIScaling `true` to adjust bounds for DPI scaling when the placement is restored; `false` otherwise
         * @return the current {@code Builder} instance
         */
        public Builder withAdjustDPIScaling(Boolean adjustDPIScaling) {
            // Null means unset, and build then uses false.
            this.adjustDPIScaling = adjustDPIScaling;
            return this;
        }

        /**
         * Sets some restoration options for the placement
         *
         * @param restoreOptions restoration options
         * @return the current {@code Builder} instance
         */
        public Builder withRestoreOptions(RestoreOptions restoreOptions) {
            this.restoreOptions = restoreOptions;
            return this;
        }

        /**
         * Sets the state of the window
         *
         * @param windowState the state of the window
         * @return the current {@code Builder} instance
         */
        public Builder withWindowState(WindowState windowState) {
            // Null is allowed and makes build use WindowState.DEFAULT.
            this.windowState = windowState;
            return this;
        }

        /**
         * Builds and returns new instance of class {@link ScreenPlacement} based on prepared {@link Builder}
         *
         * @return new instance of class {@link ScreenPlacement}
         */
        public ScreenPlacement build() {
            // Every call creates a new instance from the current builder values. Later setter
            // calls on the same builder do not change placements already built.
            return new ScreenPlacement(this);
        }
    }

    /**
     * Gets the bounding rectangle of the placed component
     *
     * @return the component bounding rectangle
     */
    public Bounds getBounds() {
        return bounds;
    }

    /**
     * Gets the id of the tab-group to which the placed component belongs
     *
     * @return the id of the tab-group to which the placed component belongs
     */
    public String getTabGroupId() {
        return tabGroupId;
    }

    /**
     * Gets the tab index of the placed component within its tab-group.
     *
     * @return The tab index of the placed component within its tab-group
     */
    public int getTabIndex() {
        return tabIndex;
    }

    /**
     * Gets the id of the component relative to which the placed component is positioned
     *
     * @return the id of the component relative to which the placed component is positioned
     */
    public String getRelativeTo() {
        return relativeTo;
    }

    /**
     * Gets the edge of the component relative to which the placed component is positioned
     *
     * @return the edge of the component relative to which the placed component is positioned
     */
    public Edge getRelativeToEdge() {
        return relativeToEdge;
    }

    /**
     * Gets whether the placed component was visible at the time of the save operation or not
     *
     * @return `true` if the placed component was visible at the time of the save operation; `false` otherwise
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * Gets whether the placed component was selected within its tab group at the time of the save operation or not
     *
     * @return `true` if the placed component was selected within its tab group at the time of the save operation; `false` otherwise
     */
    public boolean isSelected() {
        return selected;
    }

    /**
     * Gets whether the placed component was active at the time of the save operation or not
     *
     * @return `true` if the placed component was active at the time of the save operation; `false` otherwise
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Gets whether the placed component was always on top of all other windows at the time of the save operation or not
     *
     * @return `true` if the placed component was always on top of all other windows at the time of the save operation; `false` otherwise
     */
    public boolean isOnTop() {
        return onTop;
    }

    /**
     * Gets whether the placed component was collapsed (window in rollup state) at the time of the save operation or not
     *
     * @return `true` if the placed component was collapsed (window in rollup state) at the time of the save operation; `false` otherwise
     */
    public boolean isCollapsed() {
        return collapsed;
    }

    /**
     * Gets whether bounds will be adjusted for DPI scaling when the placement is restored or not
     *
     * @return `true` if bounds will be adjusted for DPI scaling when the placement is restored; `false` otherwise
     */
    public boolean isAdjustDPIScaling() {
        return adjustDPIScaling;
    }

    /**
     * Gets some restoration options for the placement
     *
     * @return some restoration options for the placement
     */
    public RestoreOptions getRestoreOptions() {
        // Returns null when no restore options were set.
        return restoreOptions;
    }

    /**
     * Gets the state of the window
     *
     * @return the state of the window
     */
    public WindowState getWindowState() {
        return windowState;
    }

    @Override
    public boolean equals(final Object o) {
        // The getClass comparison means an instance of a subclass never equals a plain
        // ScreenPlacement. This keeps equals symmetric.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ScreenPlacement that = (ScreenPlacement)o;
        // Compares all thirteen fields. A new field must be added here, in hashCode and in
        // toString together.
        return tabIndex == that.tabIndex &&
               visible == that.visible &&
               selected == that.selected &&
               active == that.active &&
               onTop == that.onTop &&
               collapsed == that.collapsed &&
               adjustDPIScaling == that.adjustDPIScaling &&
               Objects.equals(bounds, that.bounds) &&
               Objects.equals(tabGroupId, that.tabGroupId) &&
               Objects.equals(relativeTo, that.relativeTo) &&
               Objects.equals(windowState, that.windowState) &&
               relativeToEdge == that.relativeToEdge &&
               Objects.equals(restoreOptions, that.restoreOptions);
    }

    @Override
    public int hashCode() {
        // Hashes the same thirteen fields that equals compares, so equal placements produce equal
        // hash codes.
        return Objects.hash(bounds, tabGroupId, tabIndex, relativeTo, relativeToEdge, visible, selected,
                            active, onTop, collapsed, adjustDPIScaling, restoreOptions, windowState);
    }

    @Override
    public String toString() {
        // windowState is printed under the label "state", the same name the JSON mapping uses.
        return String.format("ScreenPlacement{bounds=%s, tabGroupId='%s', tabIndex=%d, "
                             + "relativeTo='%s', relativeToEdge=%s, state=%s, visible=%s, selected=%s, active=%s, onTop=%s, collapsed=%s, "
                             + "adjustDPIScaling=%s, restoreOptions=%s}",
                             bounds, tabGroupId, tabIndex, relativeTo, relativeToEdge, windowState, visible, selected, active,
                             onTop, collapsed, adjustDPIScaling, restoreOptions);
    }
}
