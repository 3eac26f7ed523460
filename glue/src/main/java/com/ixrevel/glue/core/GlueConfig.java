/*
 * Reads typed configuration values keyed by Option objects, each naming its path. isDefined tests
 * whether a value is present.
 */
package com.ixrevel.glue.core;

import java.time.Duration;

@SuppressWarnings("unused")
public interface GlueConfig {


    interface Option {

        String path();

    }


    boolean isDefined(Option option);


    boolean getBoolean(Option option);


    Integer getInt(Option option);


    Long getBytes(Option option);


    Duration getDuration(Option option);


    String getString(Option option);


    Object getUnknown(Option option);

}
