/*
 * A configuration that defines no options: isDefined answers false for every option, and each
 * typed getter throws NoSuchElementException with the option's path as its message. A caller that
 * reads without first checking isDefined therefore gets that exception. The constructor is
 * private, and callers share the single object returned by instance().
 */
package com.ixrevel.glue.internal.config;

import com.ixrevel.glue.core.GlueConfig;

import java.time.Duration;
import java.util.NoSuchElementException;

public final class EmptyGlueConfig implements GlueConfig {

    public static GlueConfig instance() {
        return INSTANCE;
    }

    private EmptyGlueConfig(){}

    @Override
    public boolean isDefined(Option option) {
        return false;
    }

    @Override
    public boolean getBoolean(Option option) {
        throw new NoSuchElementException(option.path());
    }

    @Override
    public Integer getInt(Option option) {
        throw new NoSuchElementException(option.path());
    }

    @Override
    public Long getBytes(Option option) {
        throw new NoSuchElementException(option.path());
    }

    @Override
    public Duration getDuration(Option option) {
        throw new NoSuchElementException(option.path());
    }

    @Override
    public String getString(Option option) {
        throw new NoSuchElementException(option.path());
    }

    @Override
    public Object getUnknown(Option option) {
        throw new NoSuchElementException(option.path());
    }

    /**
     * Set during class initialisation, which finishes before instance() can run, so instance()
     * never returns null.
     */
    private static final GlueConfig INSTANCE = new EmptyGlueConfig();
}
