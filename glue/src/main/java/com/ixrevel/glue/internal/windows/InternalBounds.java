/*
 * Immutable integer rectangle that converts window bounds between a string-keyed map, the public
 * Bounds type and itself; toBounds(Map) chains the map reader straight into the Bounds converter.
 */
package com.ixrevel.glue.internal.windows;

import com.ixrevel.glue.desktop.windows.Bounds;

import java.util.Map;

public final class InternalBounds {
    private final int left;
    private final int top;
    private final int height;
    private final int width;

    /**
     * Reads the keys left, top, width and height; a missing key or null value throws
     * NullPointerException when it is unboxed to int.
     */
    public static InternalBounds of(Map<String, Integer> bounds) {
        int left = bounds.get("left");
        int top = bounds.get("top");
        int width = bounds.get("width");
        int height = bounds.get("height");
        return new InternalBounds(left, top, width, height);
    }

    public static InternalBounds of(Bounds bounds) {
        return new InternalBounds(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
    }

    public static Bounds toBounds(Map<String, Integer> bounds) {
        return InternalBounds.of(bounds).toBounds();
    }

    public Bounds toBounds() {
        return new Bounds(left, top, width, height);
    }

    /**
     * Parameters come as left, top, width, height, which differs from the order the fields are
     * declared in.
     */
    public InternalBounds(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.height = height;
        this.width = width;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }
}
