package com.ixrevel.glue.core.bus;

import com.ixrevel.glue.internal.core.Nullable;

import java.util.Map;

/**
 * Bus event.
 * Holds the data of published event.
 */
public interface BusEvent<T> {

    /**
     * Gets the data.
     */
    @Nullable
    T getData();


    /**
     * Gets event source.
     */
    Map<String, Object> getSource();


    @Override
    String toString();

}
