/*
 * Lets Jackson build a Bounds from a JSON object by naming the four creator parameters, which go
 * unchanged to the Bounds constructor in the order left, top, width, height.
 */
package com.ixrevel.sticky.jackson;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrevel.sticky.config.Bounds;

/**
 * A Mix-In class for Jackson-based serialization of the
 * {@link Bounds} class.
 *
 */
public abstract class BoundsMixin extends Bounds {
    @JsonCreator
    public BoundsMixin(@JsonProperty("left") final int left,
                 @JsonProperty("top") final int top,
                 @JsonProperty("width") final int width,
                 @JsonProperty("height") final int height) {
        super(left, top, width, height);
    }
}
