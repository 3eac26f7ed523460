package com.ixrevel.glue.internal.agm;

import com.ixrevel.glue.internal.core.Nullable;

import java.util.Objects;

/**
 * Non-null wrapper of a stream branch name, so the default (null) branch can be a group key.
 */
final class AgmStreamBranch {
    @Nullable
    private final String name;

    private AgmStreamBranch(@Nullable String name) {
        this.name = name;
    }

    static AgmStreamBranch of(@Nullable String name) {
        return new AgmStreamBranch(name);
    }

    @Nullable
    String name() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AgmStreamBranch && Objects.equals(name, ((AgmStreamBranch) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }
}
