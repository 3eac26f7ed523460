/*
 * Holds how a placement is restored: an optional skipOffset flag, a group id and a z-order within
 * that group. The values are fixed once constructed. equals and hashCode use all three values, so
 * two instances built from the same values compare equal.
 */
package com.ixrevel.sticky.config;

import java.util.Objects;

/**
 * Options used when a placement is restored. skipOffset is null when not set.
 */
public class RestoreOptions {
    private final Boolean skipOffset;
    private final String groupId;
    private final int groupZOrder;

    public RestoreOptions(final Boolean skipOffset, final String groupId, final int groupZOrder) {
        this.skipOffset = skipOffset;
        this.groupId = groupId;
        this.groupZOrder = groupZOrder;
    }

    public Boolean getSkipOffset() {
        return skipOffset;
    }

    public String getGroupId() {
        return groupId;
    }

    public int getGroupZOrder() {
        return groupZOrder;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals a plain RestoreOptions.
        if (o == null || getClass() != o.getClass()) return false;
        RestoreOptions that = (RestoreOptions) o;
        // Objects.equals treats two nulls as equal, so an unset skipOffset or groupId matches
        // another unset one.
        return groupZOrder == that.groupZOrder && Objects.equals(skipOffset, that.skipOffset)
               && Objects.equals(groupId, that.groupId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(skipOffset, groupId, groupZOrder);
    }

    @Override
    public String toString() {
        return String.format("RestoreOptions{skipOffset=%s, groupId='%s', groupZOrder=%d}", skipOffset, groupId, groupZOrder);
    }
}
