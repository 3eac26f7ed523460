package com.ixrevel.sticky.config;

/**
 * Base of the placements of a component: {@link ScreenPlacement} (relative to the screen) or
 * {@link CanvasPlacement} (inside a canvas). The JSON carries no type property;
 * PlacementDeserializer tells them apart by the presence of "canvasId".
 */
public abstract class Placement {

    /**
     * Enumerates the edges of the component relative to which another component is positioned.
     */
    public enum Edge {
        LEFT,
        TOP,
        RIGHT,
        BOTTOM;

        /** Default edge */
        public static final Edge DEFAULT = RIGHT;
    }
}
