package com.ixrevel.glue.internal.core;

import java.time.Duration;
import java.util.Collection;
import java.util.Map;

/**
 * Preconditions checks for Glue.
 *
 */
public final class Check {

	/**
	 * Holds static checks only, so it is never instantiated.
	 */
	private Check() {
	}

	/**
	 * Requires value != null.
	 *
	 * @param value any value
	 * @param name should refer to the provided value
	 * @return the value if not null
	 * @throws IllegalArgumentException if value is null
	 */
	public static <T> T notNull(@Nullable final T value, final String name) {
		if (value == null) {
			throw new IllegalArgumentException(String.format("%s must not be null", name));
		}
		return value;
	}

	/**
	 * Requires value >= 0.
	 *
	 * @param value any int
	 * @param name should refer to the provided value, describing its meaning
	 * @return the value if not negative
	 * @throws IllegalArgumentException if value is negative
	 */
	public static int notNegative(final int value, final String name) {
		// Zero passes; only values below zero fail.
		if (value < 0) {
			throw new IllegalArgumentException(String.format("%s must not be negative", name));
		}
		return value;
	}

	/**
	 * Requires value to be true and reports false as disabled. Unlike the other checks it returns
	 * nothing, so it cannot be chained.
	 */
	public static void notDisabled(final boolean value, final String name) {
		if (!value) {
			throw new IllegalArgumentException(String.format("%s must not be disabled", name));
		}
	}

	/**
	 * Requires value >= 0.
	 *
	 * @param value any long
	 * @param name should refer to the provided value, describing its meaning
	 * @return the value if not negative
	 * @throws IllegalArgumentException if value is negative
	 */
	public static long notNegative(final long value, final String name) {
		if (value < 0L) {
			throw new IllegalArgumentException(String.format("%s must not be negative", name));
		}
		return value;
	}

	/**
	 * Requires value != null && !value.isNegative().
	 *
	 * @param timeout duration
	 * @return the parameter if not null or negative
	 * @throws IllegalArgumentException if value is null or negative
	 */
	public static Duration notNullOrNegative(@Nullable final Duration timeout, final String name) {
		// A zero duration passes; only null or a strictly negative duration fails.
		if (timeout == null || timeout.isNegative()) {
			throw new IllegalArgumentException(String.format("%s must not be null or negative", name));
		}
		return timeout;
	}

	/**
	 * Requires <code>string != null && !string.isEmpty()</code>
	 *
	 * @param string any string
	 * @param name should refer to the provided value, describing its meaning
	 * @return the parameter if not empty
	 * @throws IllegalArgumentException if condition fails
	 */
	public static String notEmpty(@Nullable final String string, final String name) {
		// Only null and "" fail; a whitespace-only string such as " " passes.
		if (isEmpty(string)) {
			throw new IllegalArgumentException(String.format("%s must not be empty", name));
		}
		return string;
	}

	/**
	 * Requires <code>collection != null && !collection.isEmpty()</code>
	 *
	 * @param collection any collection object
	 * @param name should refer to the provided value, describing its meaning
	 * @return the parameter if not empty
	 * @throws IllegalArgumentException if condition fails
	 */
	public static <T, C extends Collection<T>> C notEmpty(@Nullable final C collection, final String name) {
		if (isEmpty(collection)) {
			throw new IllegalArgumentException(String.format("%s must not be empty", name));
		}
		return collection;
	}

	/**
	 * Accepts integral boxed types widened to long, and decimal text parsed by Long.parseLong. Bad
	 * or overflowing text throws NumberFormatException, which is an IllegalArgumentException.
	 * Float, Double and null fall through to the exception, even when the value is whole.
	 */
	public static long isLong(final Object value, final String name) {
		if (value instanceof Byte || value instanceof Short || value instanceof Integer || value instanceof Long) {
			return ((Number) value).longValue();
		}
		if (value instanceof String) {
			return Long.parseLong((String) value);
		}
		throw new IllegalArgumentException(String.format("%s must be Long (assignable)", name));
	}

	public static String isString(final Object value, final String name) {
		// Any CharSequence is accepted, so a StringBuilder yields a snapshot of its current text.
		if (value instanceof CharSequence) {
			return value.toString();
		}
		throw new IllegalArgumentException(String.format("%s must be String (assignable)", name));
	}

	/**
	 * Assert that the execution is not on a non blocking thread
	 *
	 * @param operation to include in message
	 * @throws IllegalStateException when the above assertion fails
	 */
	public static void notInNonBlockingThread(final String operation) {
		// Detects only threads made by GlueThreadFactory with nonBlocking set. Other threads pass,
		// including other threads marked NonBlocking.
		if (GlueThreadFactory.isNonBlockingThread()) {
			throw new IllegalStateException(String.format("%s is blocking, and is not supported on non blocking thread.", operation));
		}
	}

	/**
	 * @return <code>true</code> if the provided collection is null or empty.
	 */
	public static boolean isEmpty(@Nullable final Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	/**
	 * @return <code>true</code> if the provided map is null or empty.
	 */
	public static boolean isEmpty(@Nullable final Map<?, ?> map) {
		return map == null || map.isEmpty();
	}

	/**
	 * @return <code>true</code> if the provided string is null or empty.
	 */
	public static boolean isEmpty(@Nullable final String string) {
		return string == null || string.isEmpty();
	}
}
