/*
 * Immutable rectangle value whose equality and hash cover all four numbers, so two Bounds with the
 * same left, top, width and height are equal and hash alike.
 */
package com.ixrevel.sticky.config;

import java.util.Objects;

/**
 * Immutable screen rectangle of a component: left and top corner, width and height in pixels.
 */
public class Bounds {
    private final int left;
    private final int top;
    private final int width;
    private final int height;

    /**
     * Nothing is checked, so zero or negative sizes are stored as given.
     */
    public Bounds(final int left, final int top, final int width, final int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
        // Bounds, even with the same four values.
        if (o == null || getClass() != o.getClass()) return false;
        Bounds that = (Bounds) o;
        return left == that.left && top == that.top && width == that.width && height == that.height;
    }

    @Override
    public int hashCode() {
        return Objects.hash(left, top, width, height);
    }

    @Override
    public String toString() {
        return String.format("Bounds{left=%d, top=%d, width=%d, height=%d}", left, top, width, height);
    }
}
