/*
 * Gives Jackson a creator for CanvasPlacement that maps seven JSON properties by name onto the
 * constructor arguments.
 */
package com.ixrevel.sticky.jackson;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrevel.sticky.config.CanvasPlacement;

/**
 * A Mix-In class for Jackson-based serialization of the
 * {@link CanvasPlacement} class.
 *
 */
public abstract class CanvasPlacementMixin extends CanvasPlacement {
    /**
     * A key missing from the JSON leaves a primitive argument at its type default. An absent lane,
     * positionInLane or tabIndex becomes 0 and an absent selected becomes false, while absent
     * strings arrive as null.
     */
    @JsonCreator
    CanvasPlacementMixin(@JsonProperty("canvasId") final String canvasId,
                         @JsonProperty("lane") final int lane,
                         @JsonProperty("positionInLane") final int positionInLane,
                         @JsonProperty("tabGroupId") final String tabGroupId,
                         @JsonProperty("tabTitle") final String tabTitle,
                         @JsonProperty("tabIndex") final int tabIndex,
                         @JsonProperty("selected") final boolean selected) {
        super(canvasId, lane, positionInLane, tabGroupId, tabTitle, tabIndex, selected);
    }
}
