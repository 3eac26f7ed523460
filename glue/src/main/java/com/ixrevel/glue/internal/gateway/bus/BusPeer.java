/*
 * Declares a topic-based publish/subscribe peer: publish sends optional data to a topic with an
 * optional routing key and target, and subscribe yields a Subscription whose emit() streams
 * MessageEvents carrying the publisher identity and payload.
 */
package com.ixrevel.glue.internal.gateway.bus;

import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.Nullable;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import reactor.core.publisher.Flux;
import reactor.core.publisher.FluxSink;
import reactor.core.publisher.Mono;

public interface BusPeer {

	void start();

	void stop();

	<T> Mono<Void> publish(String topic, @Nullable String routingKey, @Nullable Map<String, Object> target , @Nullable T data);

	Mono<Subscription> subscribe(String topic, @Nullable String routingKey);

	final class Subscription {

		public final String topic;
		@Nullable
		public final String routingKey;

		/**
		 * One subscription can be known under several ids, because id() adds to this concurrent
		 * set rather than replacing.
		 */
		private final Set<String> ids = ConcurrentHashMap.newKeySet();
		private final Mono<Consumer<FluxSink<MessageEvent<?>>>> emitter;

		Subscription(final String id, final String topic, @Nullable final String routingKey, final Mono<Consumer<FluxSink<MessageEvent<?>>>> emitter) {
			this.topic = topic;
			this.routingKey = routingKey;
			this.emitter = Check.notNull(emitter, "emitter");
			id(id);
		}

		Subscription id(String id) {
			ids.add(Check.notNull(id, "id"));
			return this;
		}

		public Set<String> ids() {
			return ids;
		}

		/**
		 * Each subscriber of the returned Flux resolves the emitter Mono and passes the consumer
		 * to Flux.create, so the emitter receives that subscriber's own sink.
		 */
		public Flux<MessageEvent<?>> emit() {
			return emitter.flatMapMany(Flux::create);
		}
	}

	final class MessageEvent<T> {

		public final Map<String, Object> publisher;
		public final T data;

		MessageEvent(Map<String, Object> publisher, T data) {
			this.publisher = publisher;
			this.data = data;
		}
	}
}
