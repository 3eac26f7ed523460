package com.ixrevel.glue.internal.gateway.agm;

import com.ixrevel.gateway.messages.agm.Method;
import com.ixrevel.glue.internal.core.Nullable;
import com.ixrevel.glue.internal.gateway.StateSubscriber;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import reactor.core.Disposable;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.util.function.Tuple2;

public interface AgmPeer {

	Mono<MethodKey> register(Method method, MethodHandler handler);

	Mono<MethodKey> register(Method method, StreamHandler handler);

	Mono<Void> unregister(@Nullable String id);

	/**
	 * Invokes an AGM single call method.
	 * @param args an {@link InvocationArgs} to invoke with
	 * @return a Mono that completes with the result or fails with the error.
	 */
	Mono<Map<String, Object>> call(InvocationArgs args);

	/**
	 * Invokes an AGM fire-and-forget method.
	 * @param args an {@link InvocationArgs} to invoke with
	 * @return a Mono that completes when the message is sent or fails if the send failed.
	 */
	Mono<Void> fire(InvocationArgs args);

	Mono<StreamFlux<Tuple2<Boolean, Map<String, Object>>>> subscribe(InvocationArgs args);

	PeerData peerData();

	Map<MethodKey, Method> methods();

	Disposable methods(StateSubscriber<MethodKey, Method> subscriber);

	Map<String, PeerData> servers();

	Disposable servers(StateSubscriber<String, PeerData> subscriber);

	/**
	 * Pairs an event Flux with the id of the branch it belongs to. A null id means no branch. A
	 * null Flux marks the empty instance.
	 */
	final class StreamFlux<T> {

		public static <T> StreamFlux<T> defaultStream(final Flux<T> events) {
			// A default stream is simply a branch stream with a null id.
			return branchStream(null, events);
		}

		public static <T> StreamFlux<T> branchStream(@Nullable final String id, final Flux<T> events) {
			return new StreamFlux<>(id, events);
		}

		public static <T> StreamFlux<T> empty() {
			// Both fields are null here. isEmpty() is the only way to detect this, and events()
			// then returns null.
			return new StreamFlux<T>(null, null);
		}

		private final String id;
		private final Flux<T> events;

		private StreamFlux(@Nullable final String id, final Flux<T> events) {
			this.id = id;
			this.events = events;
		}

		/**
		 * A null or the id of the branching stream this event belongs to.
		 */
		@Nullable
		public String id() {
			return id;
		}

		public boolean isEmpty() {
			return events == null;
		}

		public Flux<T> events() {
			return events;
		}
	}

	interface MethodHandler {
		Mono<Map<String, Object>> handle(Map<String, Object> arg, String caller);
	}

	interface StreamHandler {
		/** Each item's future completes once the item is handed to the gateway, or fails if sending fails. */
		Flux<StreamFlux<Tuple2<Map<String, Object>, CompletableFuture<Void>>>> data();

		Mono<StreamFlux<Map<String, Object>>> accept(Map<String, Object> arg, String caller);
	}

	/**
	 * Carries the id of the rejected peer along with the message, so callers can report which peer
	 * failed.
	 */
	class InvalidPeerException extends RuntimeException {

		private final String peerId;

		public InvalidPeerException(final String message, final String peerId) {
			super(message);
			this.peerId = peerId;
		}

		public String getPeerId() {
			return peerId;
		}
	}
}
