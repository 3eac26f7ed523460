/*
 * Adapts the bus peer to the public Bus interface and returns CompletionStages instead of Monos.
 * Publishing sends the topic, routing key, target and payload to the peer. Subscribing gets a peer
 * subscription, then drains its message stream on the shared scheduler. Each message is filtered
 * by the requested publisher target, wrapped in an event and passed to the handler, and the
 * returned Subscription owns that drain.
 */
package com.ixrevel.glue.internal.bus;

import com.ixrevel.glue.core.bus.Bus;
import com.ixrevel.glue.core.bus.BusMessageHandler;
import com.ixrevel.glue.core.bus.MessageOptions;
import com.ixrevel.glue.core.bus.Subscription;
import com.ixrevel.glue.core.interop.Instance;
import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.Nullable;
import com.ixrevel.glue.internal.gateway.bus.BusPeer;

import java.util.Map;
import java.util.concurrent.CompletionStage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.Disposable;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

/**
 * Glue message bus implementation
 */
public final class MessageBus implements Bus {

	private static final Logger log = LoggerFactory.getLogger(MessageBus.class);

	private final BusPeer peer;
	/**
	 * Every peer call and all handler delivery run on this scheduler, and subscriptions dispose
	 * their stream on it too.
	 */
	private final Scheduler scheduler;

	public MessageBus(BusPeer peer, Scheduler scheduler) {
		this.peer = Check.notNull(peer, "peer");
		this.scheduler = Check.notNull(scheduler, "scheduler");
	}


	@Override
	public <T> CompletionStage<Void> publish(String topic, @Nullable T data, MessageOptions options) {
		Check.notNull(topic, "topic");
		options = (options == null) ? MessageOptions.EMPTY : options;

		// toFuture subscribes at once, so the publish starts even if the caller never waits on the
		// stage.
		return peer.publish(topic, options.getRoutingKey(), options.getTarget(), data).subscribeOn(scheduler).toFuture();
	}


	@Override
	public <T> CompletionStage<Subscription> subscribe(String topic, BusMessageHandler<T> handler, @Nullable MessageOptions options) {
		Check.notNull(topic, "topic");
		options = (options == null) ? MessageOptions.EMPTY : options;

		final String routingKey = options.getRoutingKey();
		// Only the routing key reaches the peer; the target filter is applied to each message in
		// onEvent.
		Mono<BusPeer.Subscription> subscription = peer.subscribe(topic, routingKey);
		return connect(subscription, handler, options).toFuture();
	}

	/**
	 * The payload cast to T is unchecked, so a wrong type shows up only inside the handler.
	 * Without a target every message is delivered; with one, messages from non-matching publishers
	 * are dropped.
	 */
	private <T> void onEvent(BusPeer.MessageEvent<?> message, String topic, @Nullable Map<String, Object> target, BusMessageHandler<T> handler) {
		@SuppressWarnings("unchecked")
		final T data = (T) message.data;
		final Map<String, Object> source = message.publisher;

		if (target != null) {
			PublisherBuilder publisher = new PublisherBuilder(source);
			if (!publisher.build().matches(target)) {
				log.debug("ignoring message {}. publisher {} does not match requested sources {}", message, source, target);
				return;
			}
		}

		MessageBusEvent<T> event = new MessageBusEvent<>(data, source);
		handler.onMessage(event, topic);
	}

	static final class PublisherBuilder extends Instance.Builder {

		PublisherBuilder(Map<String, Object> source) {
			// The id entry, or "?" when there is none, seeds the builder; every entry, id
			// included, is then added as a property.
			super((String) source.getOrDefault("id", "?"));
			source.forEach(this::with);
		}
	}

	private <T> Mono<Subscription> connect(Mono<BusPeer.Subscription> mono, BusMessageHandler<T> handler, MessageOptions options) {

		return mono.subscribeOn(scheduler)
				.publishOn(scheduler)
				.map(subscription -> {

					final String topic = subscription.topic;

					// A prefetch of 1 makes the handler receive messages one at a time, in arrival
					// order.
					final Disposable disposable = subscription.emit()
							.subscribeOn(scheduler)
							.publishOn(scheduler, 1)
							.doOnNext(event -> onEvent(event, topic, options.getTarget(), handler))
							// A handler that throws on one message still gets the later ones.
							.onErrorContinue((e, event) -> log.warn("handler failed on a message on topic {}", topic, e))
							.subscribe();

					// The drain's Disposable is kept only by the subscription, which disposes it
					// on close.
					return new MessageBusSubscription(topic, options, scheduler, disposable);
				});
	}
}
