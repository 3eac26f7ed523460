package com.ixrevel.glue.internal.core;

import com.ixrevel.glue.core.AsynchronousCloseable;
import com.ixrevel.glue.core.Scheduler;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import reactor.core.Disposable;

/**
 * Default Glue implementations of the {@link com.ixrevel.glue.core.Scheduler} interface.
 * <br/>
 * See
 * <ul>
 * <li>{@link com.ixrevel.glue.internal.core.Schedulers#executor}</li>
 * <li>{@link com.ixrevel.glue.internal.core.Schedulers#timer}</li>
 * <li>{@link com.ixrevel.glue.internal.core.Schedulers#scheduler}</li>
 * </ul>
 *
 */
public class Schedulers {

	private Schedulers() {
	}

	/**
	 * Glue specific implementation of {@link com.ixrevel.glue.core.Scheduler} backed by a
	 * {@link java.util.concurrent.ScheduledExecutorService}.
	 *
	 * @param executor the {@link java.util.concurrent.ScheduledExecutorService} that runs the scheduled actions
	 * @return A {@link com.ixrevel.glue.core.Scheduler} implemented using the provided {@link java.util.concurrent.ScheduledExecutorService}
	 */
	public static Scheduler executor(final ScheduledExecutorService executor) {
		// Each call wraps the command in a Task. Its onClose completes normally when the command
		// returns and exceptionally with whatever it throws. If closed before it runs, onClose
		// fails with CancellationException.
		return (command, delay, unit) -> {
			class Task implements Callable<Void>, AsynchronousCloseable {

				private final CompletableFuture<Void> onClose = new CompletableFuture<>();
				private final Runnable action;
				/**
				 * Volatile because closeAsync may run on another thread. It stays null until
				 * schedule returns, so a close in that window does nothing.
				 */
				volatile ScheduledFuture<?> future;

				Task(final Runnable action) {
					this.action = action;
				}

				@Override
				public Void call() {
					try {
						action.run();
						onClose.complete(null);
					} catch (final Throwable e) {
						onClose.completeExceptionally(e);
					}
					return null;
				}

				@Override
				public CompletionStage<Void> onClose() {
					return onClose;
				}

				@Override
				public CompletionStage<Void> closeAsync() {
					// cancel(false) lets a running command finish. It returns true only when the
					// run was prevented, so a finished run is never reported as cancelled.
					if (future != null && future.cancel(false)) {
						onClose.completeExceptionally(new CancellationException());
					}
					return onClose;
				}
			}
			final Task result = new Task(command);
			try {
				result.future = executor.schedule(result, delay, unit);
			} catch (Throwable e) {
				result.onClose.completeExceptionally(e);
			}
			return result;
		};
	}

	/**
	 * Glue specific implementation of {@link com.ixrevel.glue.core.Scheduler} backed by a {@link java.util.Timer}.
	 *
	 * @param timer the {@link java.util.Timer} that runs the scheduled actions
	 * @return A {@link com.ixrevel.glue.core.Scheduler} implemented using the provided {@link java.util.Timer}
	 */
	public static Scheduler timer(final Timer timer) {
		return (command, delay, unit) -> {
			// A TimerTask can be scheduled only once, so a new Task is built per call.
			class Task extends TimerTask implements AsynchronousCloseable {

				private final CompletableFuture<Void> onClose = new CompletableFuture<>();
				private final Runnable action;

				Task(final Runnable action) {
					this.action = action;
				}

				@Override
				public void run() {
					try {
						action.run();
						onClose.complete(null);
					} catch (final Throwable e) {
						onClose.completeExceptionally(e);
					}
				}

				@Override
				public CompletionStage<Void> onClose() {
					return onClose;
				}

				@Override
				public CompletionStage<Void> closeAsync() {
					// TimerTask.cancel returns true only if it stopped a pending run.
					if (cancel()) {
						onClose.completeExceptionally(new CancellationException());
					}
					return onClose;
				}
			}
			final Task task = new Task(command);
			try {
				// Timer works in milliseconds, so the delay is truncated: 1500 microseconds
				// becomes 1 ms. A negative delay or a cancelled timer throws, and that ends in
				// onClose.
				timer.schedule(task, unit.toMillis(delay));
			} catch (Throwable e) {
				task.onClose.completeExceptionally(e);
			}
			return task;
		};
	}

	/**
	 * Glue specific implementation of {@link com.ixrevel.glue.core.Scheduler} backed by a
	 * {@link reactor.core.scheduler.Scheduler}.
	 *
	 * @param scheduler the {@link reactor.core.scheduler.Scheduler} that runs the scheduled actions
	 * @return A {@link com.ixrevel.glue.core.Scheduler} implemented using the provided {@link reactor.core.scheduler.Scheduler}
	 */
	public static Scheduler scheduler(final reactor.core.scheduler.Scheduler scheduler) {
		return (command, delay, unit) -> {
			class Task implements AsynchronousCloseable, Runnable {

				private final CompletableFuture<Void> onClose = new CompletableFuture<>();
				private final Runnable action;
				/**
				 * Volatile for the same reason as in the executor variant: it is set after
				 * schedule returns and read by closeAsync.
				 */
				volatile Disposable disposable;

				Task(final Runnable action) {
					this.action = action;
				}

				@Override
				public void run() {
					try {
						action.run();
						onClose.complete(null);
					} catch (final Throwable e) {
						onClose.completeExceptionally(e);
					}
				}

				@Override
				public CompletionStage<Void> onClose() {
					return onClose;
				}

				@Override
				public CompletionStage<Void> closeAsync() {
					// If the command already ran, onClose is complete and the
					// CancellationException has no effect.
					if (disposable != null && !disposable.isDisposed()) {
						disposable.dispose();
						onClose.completeExceptionally(new CancellationException());
					}
					return onClose;
				}
			}
			final Task task = new Task(command);
			try {
				// Reactor throws RejectedExecutionException when it cannot accept work; it fails
				// onClose here.
				task.disposable = scheduler.schedule(task, delay, unit);
			} catch (Throwable e) {
				task.onClose.completeExceptionally(e);
			}
			return task;
		};
	}
}
