/*
 * Builds threads named from a fixed prefix and a running counter, optionally as daemons. With
 * nonBlocking() set, threads are GlueThread instances carrying Reactor's NonBlocking marker, and
 * isNonBlockingThread recognises them by the current thread's class, which
 * Check.notInNonBlockingThread uses to reject blocking calls there. The Builder gathers the
 * settings and the constructor copies them into final fields, so a built factory keeps them.
 */
package com.ixrevel.glue.internal.core;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;

import reactor.core.scheduler.NonBlocking;

public class GlueThreadFactory implements ThreadFactory, Thread.UncaughtExceptionHandler {

	private final AtomicLong counter = new AtomicLong();
	private final String prefix;
	private final boolean daemon;
	private final boolean nonBlocking;

	@Nullable
	private final BiConsumer<Thread, Throwable> uncaughtExceptionHandler;

	protected GlueThreadFactory(final Builder builder) {
		this.prefix = builder.prefix;
		this.daemon = builder.daemon;
		this.nonBlocking = builder.nonBlocking;
		this.uncaughtExceptionHandler = builder.uncaughtExceptionHandler;
	}

	@Override
	public Thread newThread(final Runnable target) {
		// The counter starts at 0 and is atomic, so concurrent calls still get distinct names,
		// e.g. prefix "io" gives "io-0", then "io-1".
		final String name = String.format("%s-%d", prefix, counter.getAndIncrement());
		final Thread thread = nonBlocking ? new GlueThread(target, name) : new Thread(target, name);
		if (daemon) {
			thread.setDaemon(true);
		}
		if (uncaughtExceptionHandler != null) {
			// The factory itself becomes the handler and forwards to the BiConsumer; threads get
			// no handler of their own when none was configured.
			thread.setUncaughtExceptionHandler(this);
		}
		return thread;
	}

	@Override
	public void uncaughtException(final Thread t, final Throwable e) {
		if (uncaughtExceptionHandler != null) {
			uncaughtExceptionHandler.accept(t, e);
		}
	}

	public static Builder builder(final String prefix) {
		return new Builder(prefix);
	}

	public static class Builder {

		private final String prefix;
		private boolean nonBlocking;
		private boolean daemon;

		@Nullable
		private BiConsumer<Thread, Throwable> uncaughtExceptionHandler;

		public Builder(final String prefix) {
			// A null or empty prefix fails here with IllegalArgumentException, before any thread
			// is made.
			this.prefix = Check.notEmpty(prefix, "prefix");
		}

		public Builder nonBlocking() {
			return nonBlocking(true);
		}

		private Builder nonBlocking(final boolean nonBlocking) {
			this.nonBlocking = nonBlocking;
			return this;
		}

		public Builder daemon() {
			return daemon(true);
		}

		private Builder daemon(final boolean daemon) {
			this.daemon = daemon;
			return this;
		}

		public Builder uncaughtExceptionHandler(final BiConsumer<Thread, Throwable> uncaughtExceptionHandler) {
			this.uncaughtExceptionHandler = uncaughtExceptionHandler;
			return this;
		}

		public GlueThreadFactory build() {
			return new GlueThreadFactory(this);
		}
	}

	/**
	 * True only on threads made by a factory built with nonBlocking(); plain threads and threads
	 * from other factories give false.
	 */
	static boolean isNonBlockingThread() {
		return Thread.currentThread() instanceof GlueThread;
	}

	private static class GlueThread extends Thread implements NonBlocking {

		public GlueThread(final Runnable target, final String name) {
			super(target, name);
		}
	}
}
