/*
 * Maps ScreenPlacement to and from JSON and renames the visible, selected, active, collapsed and
 * window-state properties to isVisible, isSelected, isActive, isCollapsed and state. Reading goes
 * through the builder, where absent keys leave its Boolean fields null and the ScreenPlacement
 * constructor fills in their defaults. Each renamed setter matches a renamed getter, so the same
 * keys serve both directions.
 */
package com.ixrevel.sticky.jackson;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.ixrevel.sticky.config.ScreenPlacement;
import com.ixrevel.sticky.config.WindowState;

/**
 * A Mix-In class for Jackson-based serialization of the
 * {@link ScreenPlacement} class.
 *
 */
@JsonDeserialize(builder = ScreenPlacementMixin.Builder.class)
public abstract class ScreenPlacementMixin extends ScreenPlacement {
    static class Builder extends ScreenPlacement.Builder {
        @Override
        @JsonProperty("isVisible")
        public ScreenPlacement.Builder withVisible(Boolean visible) {
            return super.withVisible(visible);
        }

        @Override
        @JsonProperty("isSelected")
        public ScreenPlacement.Builder withSelected(Boolean selected) {
            return super.withSelected(selected);
        }

        @Override
        @JsonProperty("isActive")
        public ScreenPlacement.Builder withActive(Boolean active) {
            return super.withActive(active);
        }

        @Override
        @JsonProperty("isCollapsed")
        public ScreenPlacement.Builder withCollapsed(Boolean collapsed) {
            return super.withCollapsed(collapsed);
        }

        @Override
        @JsonProperty("state")
        public ScreenPlacement.Builder withWindowState(WindowState windowState) {
            return super.withWindowState(windowState);
        }
    }

    ScreenPlacementMixin(Builder builder) {
        super(builder);
    }

    @Override
    @JsonProperty("state")
    public WindowState getWindowState() {
        return super.getWindowState();
    }

    /**
     * ALWAYS overrides JsonFactory's NON_DEFAULT inclusion for visible, selected and active. A
     * false value must be written, because the constructor defaults an absent key to true, so an
     * omitted false would read back as true.
     */
    @Override
    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty("isVisible")
    public boolean isVisible() {
        return super.isVisible();
    }

    @Override
    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty("isSelected")
    public boolean isSelected() {
        return super.isSelected();
    }

    @Override
    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty("isActive")
    public boolean isActive() {
        return super.isActive();
    }

    /**
     * onTop and collapsed keep the mapper's inclusion, so false may be left out. Nothing is lost,
     * since both default to false when the key is absent.
     */
    @Override
    @JsonProperty("onTop")
    public boolean isOnTop() {
        return super.isOnTop();
    }

    @Override
    @JsonProperty("isCollapsed")
    public boolean isCollapsed() {
        return super.isCollapsed();
    }
}
