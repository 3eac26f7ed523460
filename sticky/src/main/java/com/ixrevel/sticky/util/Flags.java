package com.ixrevel.sticky.util;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Implemented by enums whose value() is a bit, so a set of constants maps to one int mask.
 */
public interface Flags extends Value {

    /**
     * Returns an empty {@code EnumSet} if {@code mask} is zero.
     *
     * @throws IllegalArgumentException if mask has negative value
     */
    static <E extends Enum<E> & Flags> EnumSet<E> ofMask(Class<E> type, int mask) {
        // A mask of 0 gives an empty set. Bits that match no constant are ignored. For example,
        // with constants 1, 2 and 4, mask 5 gives the first and third, and mask 8 gives none.
        if (mask < 0) {
            throw new IllegalArgumentException("mask must not be negative");
        }
        if (mask == 0) {
            return EnumSet.noneOf(type);
        }
        // A constant is included when its value shares any bit with the mask. A constant whose
        // value is 0 is never included.
        final Set<E> elements = Arrays.stream(type.getEnumConstants())
                .filter(e -> (e.value() & mask) != 0)
                .collect(Collectors.toCollection(() -> EnumSet.noneOf(type)));
        return EnumSet.copyOf(elements);
    }

    /**
     * {@code null} is accepted as a valid {@code EnumSet} and results in a mask of 0.
     */
    static <E extends Enum<E> & Flags> int toMask(EnumSet<E> elements) {
        if (elements == null) {
            return 0;
        }
        // The result is the OR of all values, so constants with overlapping bits cannot be told
        // apart after the round trip.
        return elements.stream()
                .mapToInt(Value::value)
                .reduce(0, (mask, value) -> value | mask);
    }

    static <E extends Enum<E> & Flags> boolean equals(EnumSet<E> first, EnumSet<E> second) {
        // Sets are compared by mask, not by members. Two nulls are equal, but null and an empty
        // set are not.
        return first == second || (first != null && second != null && toMask(first) == toMask(second));
    }

}
