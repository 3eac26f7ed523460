package com.ixrevel.glue.desktop.layouts;

/**
 * Supplies the state saved with a layout: a {@code Map<String, Object>} or a
 * {@code CompletionStage} of one; anything else adds nothing.
 *
 * @param <T> result type
 */
@FunctionalInterface
public interface LayoutSaveHandler<T> {

    T handle(LayoutSaveRequest request);
}
