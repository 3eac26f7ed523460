package com.ixrevel.glue.internal.core;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

/**
 * CompletableFuture helpers.
 */
public final class CompletableFutures {

	private CompletableFutures() {
	}

	public static <T> CompletableFuture<T> completedFuture(T value) {
		return CompletableFuture.completedFuture(value);
	}

	public static <T> CompletableFuture<T> failedFuture(Throwable ex) {
		return CompletableFuture.failedFuture(ex);
	}

	/**
	 * Runs the supplier now, on the calling thread; what it throws fails the returned stage.
	 */
	public static <T> CompletionStage<T> supplySync(Supplier<T> supplier) {
		try {
			return CompletableFuture.completedFuture(supplier.get());
		} catch (Throwable ex) {
			return CompletableFuture.failedFuture(ex);
		}
	}

	/**
	 * Waits for the stage, ignoring interrupts (the interrupt flag is restored afterwards). A
	 * failure is rethrown as its unchecked cause, or wrapped in a CompletionException when the
	 * cause is checked.
	 */
	public static <T> T getUninterruptibly(CompletionStage<? extends T> stage) {
		CompletableFuture<? extends T> future = stage.toCompletableFuture();
		boolean interrupted = false;
		try {
			while (true) {
				try {
					return future.get();
				} catch (InterruptedException ex) {
					interrupted = true;
				} catch (ExecutionException ex) {
					Throwable cause = ex.getCause();
					if (cause instanceof RuntimeException) {
						throw (RuntimeException) cause;
					}
					if (cause instanceof Error) {
						throw (Error) cause;
					}
					throw new CompletionException(cause);
				}
			}
		} finally {
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
