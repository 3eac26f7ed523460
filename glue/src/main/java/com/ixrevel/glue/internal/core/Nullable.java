package com.ixrevel.glue.internal.core;

/**
 * Marks values that allow nulls.
 */
public @interface Nullable {
}
