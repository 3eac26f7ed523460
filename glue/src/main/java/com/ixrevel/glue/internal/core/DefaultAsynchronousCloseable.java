/*
 * A closeable whose only completion signal is one future made with the object: closeAsync runs the
 * onCloseAsync hook, which subclasses override, then completes the same future that onClose
 * returns.
 */
package com.ixrevel.glue.internal.core;

import com.ixrevel.glue.core.AsynchronousCloseable;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

public class DefaultAsynchronousCloseable implements AsynchronousCloseable {

	protected final CompletableFuture<Void> onClose = new CompletableFuture<>();

	@Override
	public final CompletionStage<Void> onClose() {
		return onClose;
	}

	@Override
	public CompletionStage<Void> closeAsync() {
		// If the hook throws, the future completes exceptionally instead; a second call reruns the
		// hook, but an already completed future keeps its first outcome.
		try {
			onCloseAsync();
			onClose.complete(null);
		}
		catch (final Exception ex) {
			onClose.completeExceptionally(ex);
		}
		return onClose;
	}

	protected void onCloseAsync() {
	}
}
