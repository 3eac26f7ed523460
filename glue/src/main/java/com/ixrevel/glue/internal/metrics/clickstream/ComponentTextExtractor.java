package com.ixrevel.glue.internal.metrics.clickstream;

import com.ixrevel.glue.internal.core.Nullable;

/**
 * ClickStreamPublisher uses this as <Component, Point>. An exception thrown here is logged and
 * handled like a null return.
 */
@FunctionalInterface
public interface ComponentTextExtractor<T, K> {
    /**
     * Allows customization of the text metrics
     *
     * @param component the component for which we record metrics
     * @param point     the point on the component, at which the event was recorded
     * @return Custom text/string value.
     * <code>null</code> to use the component default
     */
    @Nullable
    String enhanceComponent(T component, K point);
}
