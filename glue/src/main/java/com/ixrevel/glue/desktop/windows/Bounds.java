/*
 * Stores a window rectangle as four ints with no validation, so zero or negative width and height
 * are kept as given.
 */
package com.ixrevel.glue.desktop.windows;

/**
 * Immutable window rectangle in screen coordinates.
 */
public final class Bounds {
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    public Bounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        // Prints all four values, e.g. Bounds(x=10, y=20, width=800, height=600).
        return "Bounds(x=" + x + ", y=" + y + ", width=" + width + ", height=" + height + ')';
    }
}
