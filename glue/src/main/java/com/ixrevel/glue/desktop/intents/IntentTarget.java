/*
 * Names where an intent should go: a new instance, a reused one, a named application or a specific
 * instance. startNew and reuse return shared constants with no fields set, which are told apart
 * only by identity. application and instance each set exactly one field.
 */
package com.ixrevel.glue.desktop.intents;

import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.Nullable;

import java.util.Optional;

public final class IntentTarget {

    /**
     * Both constants hold null fields, so isStartNew and isReuse compare references rather than
     * contents.
     */
    private static final IntentTarget START_NEW = new IntentTarget(null, null);
    private static final IntentTarget REUSE = new IntentTarget(null, null);

    private final @Nullable String application;
    private final @Nullable String instance;

    private IntentTarget(@Nullable String application, @Nullable String instance) {
        this.application = application;
        this.instance = instance;
    }

    public static IntentTarget startNew() {
        return START_NEW;
    }

    public static IntentTarget reuse() {
        return REUSE;
    }

    public static IntentTarget application(String application) {
        return new IntentTarget(Check.notNull(application, "application"), null);
    }

    public static IntentTarget instance(String instance) {
        return new IntentTarget(null, Check.notNull(instance, "instance"));
    }

    public boolean isStartNew() {
        return this == START_NEW;
    }

    public boolean isReuse() {
        return this == REUSE;
    }

    public boolean isApplication() {
        return application != null;
    }

    public boolean isInstance() {
        return instance != null;
    }

    public Optional<String> getApplication() {
        return Optional.ofNullable(application);
    }

    public Optional<String> getInstance() {
        return Optional.ofNullable(instance);
    }

    @Override
    public String toString() {
        // The identity checks come first because neither constant would match the application or
        // instance field checks.
        if (isStartNew()) {
            return "startNew";
        }

        if (isReuse()) {
            return "reuse";
        }

        if (isInstance()) {
            return "{instance: '" + instance + "'}";
        }

        if (isApplication()) {
            return "{application: '" + application + "'}";
        }

        throw new AssertionError("invalid target");

    }
}
