/*
 * Static helpers that offer Optional operations as plain methods taking the Optional as first
 * argument; the private constructor keeps the class from being instantiated.
 */
package com.ixrevel.glue.internal.core;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * Various Optional helpers.
 *
 */
public abstract class Optionals {

	private Optionals() {}

	/**
	 * Convert an Optional to a Stream.
	 */
	public static <T> Stream<T> stream(final Optional<T> optional) {
		// A present value becomes a one-element stream and an empty Optional an empty stream.
		return optional.map(Stream::of).orElseGet(Stream::empty);
	}

	/**
	 * Java 8 version of
	 * <a href="https://download.java.net/java/early_access/jdk17/docs/api/java.base/java/util/Optional.html#ifPresentOrElse(java.util.function.Consumer,java.lang.Runnable)">ifPresentOrElse</a>
	 */
	public static <T> void ifPresentOrElse(final Optional<T> optional, final Consumer<? super T> action, final Runnable emptyAction) {
		// An Optional never holds null, so null here means empty and exactly one of the two
		// callbacks runs.
		T value = optional.orElse(null);
		if (value != null) {
			action.accept(value);
		} else {
			emptyAction.run();
		}
	}

	/**
	 * Java 8 version of
	 * <a href="https://download.java.net/java/early_access/jdk17/docs/api/java.base/java/util/Optional.html#or(java.util.function.Supplier)">or</a>
	 */
	public static <T> Optional<T> or(final Optional<T> optional, final Supplier<Optional<T>> supplier) {
		// The supplier must be non-null even when the Optional is present, and a supplier
		// returning null raises NullPointerException rather than giving an empty result.
		Objects.requireNonNull(supplier);
		if (optional.isPresent()) {
			return optional;
		} else {
			return Objects.requireNonNull(supplier.get());
		}
	}
}
