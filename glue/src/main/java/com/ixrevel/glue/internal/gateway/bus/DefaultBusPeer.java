/*
 * Implements the bus peer on a gateway connection: publish and subscribe wait on State.peerId,
 * which resolves only after a join succeeds and the earlier subscriptions have been re-sent. Each
 * subscribe response carries a gateway subscription id that State maps to a Subscription and a
 * cached sink Mono, and incoming topic events are routed by that id to the sink. Cancelling an
 * emit() Flux sends an unsubscribe request whose response completes or fails the sinks. Cleanup
 * replaces the ready gate, and on a stop also drops all subscriptions and sinks.
 */
package com.ixrevel.glue.internal.gateway.bus;

import com.ixrevel.gateway.authentication.GatewayAuthenticationProvider;
import com.ixrevel.gateway.connection.GatewayConnection;
import com.ixrevel.gateway.messages.Domain;
import com.ixrevel.gateway.messages.ErrorResponse;
import com.ixrevel.gateway.messages.GatewayMessage;
import com.ixrevel.gateway.messages.GatewayRequestResponse;
import com.ixrevel.gateway.messages.SuccessResponse;
import com.ixrevel.gateway.messages.bus.Event;
import com.ixrevel.gateway.messages.bus.Publish;
import com.ixrevel.gateway.messages.bus.SubscribeRequest;
import com.ixrevel.gateway.messages.bus.SubscribedResponse;
import com.ixrevel.gateway.messages.bus.UnsubscribeRequest;
import com.ixrevel.gateway.messages.global.WelcomeResponse;
import com.ixrevel.gateway.peer.GatewayPeerException;
import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.Nullable;
import com.ixrevel.glue.internal.gateway.AbstractPeer;
import com.ixrevel.glue.internal.gateway.GatewayHandshaker;
import com.ixrevel.glue.internal.gateway.GatewayRequestException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import reactor.core.Disposable;
import reactor.core.publisher.Flux;
import reactor.core.publisher.FluxSink;
import reactor.core.publisher.Mono;

public class DefaultBusPeer extends AbstractPeer implements BusPeer {

	public DefaultBusPeer(GatewayConnection connection, GatewayHandshaker handshaker, GatewayAuthenticationProvider authenticationProvider) {
		super(connection, handshaker, authenticationProvider, Domain.BUS);
	}


	/**
	 * The gate opens on terminate, so queued publish and subscribe calls resume even if
	 * resubscribing failed; resubscribe uses the given peerId because state.peerId would wait on
	 * this same gate.
	 */
	@Override
	protected Mono<Void> onJoinSuccess(final WelcomeResponse welcome) {
		final String peerId = welcome.getPeerId();
		log.debug("Peer {} successfully joined in bus domain", peerId);
		return resubscribe(peerId)
				.doOnTerminate(state::init);
	}

	@Override
	protected void handleMessage(final GatewayMessage message) {
		switch (message.getMessageType()) {
			case TOPIC_EVENT:
				final Event<?> event = (Event<?>) message;
				// Subscribed here because handleMessage returns nothing; an id with no sink makes
				// it complete without delivering.
				handleEvent(event)
						.subscribe();
				break;

			default:
				unhandledMessage(message);
		}
	}

	@Override
	protected void cleanup(final boolean stopped) {
		super.cleanup(stopped);
		// stopped decides whether subscriptions are kept for resubscribing after the next join or
		// discarded.
		state.reset(stopped);
	}

	@Override
	public <T> Mono<Void> publish(final String topic, @Nullable final String routingKey, @Nullable final Map<String, Object> target, @Nullable final T data) {
		Check.notNull(topic, "topic");
		// Deferred so the gate in effect when the returned Mono is subscribed is used, not the one
		// current at call time; send gets the Publish only once a peer id is available.
		return Mono.defer(() -> {
			final Mono<Publish> message = state.peerId()
					.map(peerId -> {
						final Publish publish = new Publish(peerId, topic, routingKey, target, data);
						if (log.isDebugEnabled()) {
							log.debug("Publishing [{}]: {} on topic '{}' with routing key '{}'",
									peerId, data, topic, routingKey == null ? "<none>" : routingKey);
						}
						return publish;
					});
			return send(message);
		});
	}

	@Override
	public Mono<Subscription> subscribe(String topic, @Nullable String routingKey) {
		Check.notNull(topic, "topic");
		return Mono.defer(() ->
				state.peerId()
						.flatMap(peerId -> subscribe(peerId, topic, routingKey, null)));
	}

	private Mono<Void> handleEvent(Event<?> event) {
		final String subscriptionId = event.getSubscriptionId();
		final Object data = event.getData();
		Map<String, Object> publisher = event.getPublisherIdentity();

		if (log.isDebugEnabled()) {
			log.debug("Event [{}]: {} for {} from {}",
					event.getPeerId(), data, subscriptionId, publisher);
		}

		return state.event(subscriptionId, publisher, data);
	}

	/**
	 * An empty result, which handleSubscribeResponse gives for an unexpected response type,
	 * becomes a GatewayPeerException; an ERROR response fails with a GatewayRequestException
	 * instead.
	 */
	private Mono<Subscription> subscribe(
			String peerId, String topic, @Nullable String routingKey, @Nullable String existingSubscriptionId) {
		return sendSubscribeRequest(peerId, topic, routingKey)
				.flatMap(response -> handleSubscribeResponse(response, topic, routingKey, existingSubscriptionId))
				.switchIfEmpty(Mono.error(() ->
								new GatewayPeerException("subscribe failed")
				));
	}

	private Mono<Void> unsubscribe(String peerId, String subscriptionId) {
		return sendUnsubscribeRequest(peerId, subscriptionId)
				.doOnNext(response -> handleUnsubscribeResponse(response, subscriptionId))
				.then();
	}

	/**
	 * active() yields a subscription once per live id, hence distinct; of its ids only the one
	 * still keyed in subscriptions passes, since subscribed removes each previous id, e.g. ids
	 * {s1, s2} after one reconnect send only s2.
	 */
	private Mono<Void> resubscribe(String peerId) {
		// Each active subscription is sent again once, with the id it is stored under as the
		// previous one. This lets state.subscribed move the existing subscription and sink to the
		// new id.
		return state.active()
				.flatMapMany(Flux::fromIterable)
				.distinct()
				.flatMap((Subscription subscription) ->
						Flux.fromIterable(subscription.ids())
								.filter(state.subscriptions::containsKey)
								.flatMap(subscriptionId ->
										subscribe(peerId, subscription.topic, subscription.routingKey, subscriptionId)))
				.then();
	}

	private Mono<GatewayRequestResponse> sendSubscribeRequest(String peerId, String topic, String routingKey) {
		return sendRequest(requestId -> new SubscribeRequest(requestId, peerId, topic, routingKey));
	}

	private Mono<GatewayRequestResponse> sendUnsubscribeRequest(String peerId, String subscriptionId) {
		return sendRequest(requestId -> new UnsubscribeRequest(requestId, peerId, subscriptionId));
	}

	private Mono<Subscription> handleSubscribeResponse(GatewayRequestResponse response, String topic,
	                                                   @Nullable String routingKey, @Nullable String existingSubscriptionId) {
		switch(response.getMessageType()) {
			case TOPIC_SUBSCRIBED:
				final SubscribedResponse result = (SubscribedResponse) response;
				final String peerId = result.getPeerId();
				final String subscriptionId = result.getSubscriptionId();
				// using Mono.fromSupplier to prevent eager evaluation to ensure correct order of state mutation vs potential event
				return Mono.fromSupplier(() -> {
					if (log.isDebugEnabled()) {
						log.debug("Subscribed [{}]: {} on topic '{}' with routing key '{}'",
								peerId, subscriptionId, topic, routingKey == null ? "<none>" : routingKey);
					}
					return state.subscribed(peerId, subscriptionId, topic, routingKey, existingSubscriptionId);
				});

			case ERROR:
				final ErrorResponse error = (ErrorResponse) response;
				return Mono.error(GatewayRequestException.forError(error));

			default:
				// Empty, so subscribe() fails with "subscribe failed" instead of waiting forever.
				unhandledMessage(response);
				return Mono.empty();
		}
	}

	/**
	 * Both outcomes end the subscription locally: SUCCESS completes its sinks, ERROR fails them
	 * with the gateway error; any other type leaves state untouched.
	 */
	void handleUnsubscribeResponse(GatewayRequestResponse response, String subscriptionId) {
		switch(response.getMessageType()) {
			case SUCCESS:
				final SuccessResponse result = (SuccessResponse) response;
				if (log.isDebugEnabled()) {
					log.debug("Unsubscribed [{}]: {}", result.getPeerId(), subscriptionId);
				}
				state.unsubscribed(subscriptionId, null);
				break;

			case ERROR:
				final ErrorResponse e = (ErrorResponse) response;
				final GatewayRequestException error = GatewayRequestException.forError(e);
				state.unsubscribed(subscriptionId, error);
				break;

			default:
				unhandledMessage(response);
		}
	}

	/**
	 * Keyed by gateway subscription id: subscriptions hold each Subscription, sinks a cached Mono
	 * of the FluxSink created for emit(), and unsubscribes the in-flight unsubscribe requests.
	 */
	final State state = new State();
	final class State {
		/**
		 * reset swaps in a fresh unresolved MonoAndSink and init resolves the current one with
		 * true.
		 */
		private final AtomicReference<MonoAndSink<Boolean>> ready = new AtomicReference<>(new MonoAndSink<>());

		private final Map<String, Subscription> subscriptions = new ConcurrentHashMap<>();
		private final Map<String, Mono<FluxSink<MessageEvent<?>>>> sinks = new ConcurrentHashMap<>();
		private final Map<String, Disposable> unsubscribes = new ConcurrentHashMap<>();

		void init() {
			final MonoAndSink<Boolean> mas = ready.get();
			mas.resolve(true);
		}

		Mono<String> peerId() {
			// wait for the (re)subscribe process to finish
			final MonoAndSink<Boolean> mas = ready.get();
			// The gate is read at call time, so a caller arriving after reset waits on the new
			// gate even if the old one had been resolved.
			return mas.mono.flatMap(ready -> DefaultBusPeer.super.peerId());
		}

		/**
		 * Every id of the subscription is cleared, so after a resubscribe both the old and new
		 * sink entries go; sinks fail when error is set and complete otherwise, and pending
		 * unsubscribes for those ids are disposed.
		 */
		void unsubscribed(final String subscriptionId, final Throwable error) {
			// clean up regardless of whether the unsubscribe succeeded
			final Subscription subscription = subscriptions.remove(subscriptionId);
			if (subscription != null) {
				for (String id : subscription.ids()) {
					final Mono<FluxSink<MessageEvent<?>>> sink = sinks.remove(id);
					if (sink != null) {
						if (error != null) {
							sink.block().error(error);
						} else {
							sink.block().complete();
						}
					}
					final Disposable unsubscribe = unsubscribes.remove(id);
					if (unsubscribe != null) {
						unsubscribe.dispose();
					}
				}
			}
		}

		/**
		 * Builds the entry inside compute, so a duplicate subscriptionId keeps the existing
		 * Subscription and nothing new is created for it.
		 */
		Subscription subscribed(final String peerId, final String subscriptionId,
		                        final String topic, @Nullable final String routingKey,
		                        @Nullable String previousSubscriptionId) {
			final Subscription previousSubscription =
					previousSubscriptionId == null
							? null
							: subscriptions.remove(previousSubscriptionId);

			return subscriptions.compute(subscriptionId, (key, existing) -> {
				if (existing != null) {
					log.warn("subscription with id {} already exists.", subscriptionId);
					return existing;
				}

				// check if there is a previous subscription
				// which is the case when resubscribing
				// will reuse the subscription and its sink under the new id
				if (previousSubscriptionId != null) {
					// The old id stays in ids() and in sinks, so both ids lead to the same cached
					// sink Mono, unless that sink is already gone.
					previousSubscription.id(subscriptionId);
					Optional.ofNullable(sinks.get(previousSubscriptionId)).ifPresent(sink -> sinks.put(subscriptionId, sink));
					return previousSubscription;
				}

				// resolver holds the success callback of sinkMono; the emitter calls it with the
				// sink Flux.create supplies, which is how sinkMono obtains the sink.
				final List<Consumer<FluxSink<MessageEvent<?>>>> resolver = new ArrayList<>();
				final Consumer<FluxSink<MessageEvent<?>>> emitter = sink -> {
					log.debug("emitter for {} accepts sink", subscriptionId);
					// resolve all waiting monos with the accepted flux sink
					resolver.forEach(c -> c.accept(sink));

					// trace requests
					sink.onRequest(n -> log.trace("emitter for {} handles request for {}", subscriptionId, n));

					// unsubscribe on cancel
					sink.onCancel(() -> {
						log.trace("emitter for {} handles cancel", subscriptionId);
						// Stored under the id so unsubscribed or reset can dispose it;
						// doOnTerminate removes it once the response has been handled.
						final Disposable disposable =
								unsubscribe(peerId, subscriptionId)
										.doOnTerminate(() -> {
											final Disposable unsubscribe = unsubscribes.remove(subscriptionId);
											if (unsubscribe != null) {
												unsubscribe.dispose();
											}
										})
										.subscribe();
						unsubscribes.put(subscriptionId, disposable);
					});

					// remove from sinks on dispose
					sink.onDispose(() -> {
						log.trace("emitter for {} handles dispose", subscriptionId);
						sinks.remove(subscriptionId);
					});
				};

				// cached Mono resolved once the emitter accepts a sink
				final Mono<FluxSink<MessageEvent<?>>> sinkMono = Mono
						.<FluxSink<MessageEvent<?>>>create(cs -> resolver.add(cs::success))
						.cache();

				// force creation of the mono to queue the resolver
				sinkMono.subscribe().dispose();
				// The throwaway subscription runs the create callback once, queuing exactly one
				// callback; later subscribers of sinkMono receive the cached sink.
				assert resolver.size() == 1;

				sinks.put(subscriptionId, sinkMono);
				// Every emit() subscriber hands its sink to the same resolver, but a MonoSink
				// accepts one success value, so only the first sink reaches sinkMono and receives
				// events.
				return new Subscription(subscriptionId, topic, routingKey,
						// closures over peerId and subscriptionId
						Mono.create(cs -> cs.success(emitter))
						);
			});
		}

		/**
		 * Pushes one MessageEvent to the cached sink unless it is cancelled; before anyone
		 * subscribes to emit(), sinkMono is unresolved and the event waits until the first sink
		 * arrives.
		 */
		public Mono<Void> event(String subscriptionId, Map<String, Object> publisher, Object data) {
			return Mono.defer(() -> {
				// A message for a subscription that is gone finds no sink and is dropped.
				return sinks.getOrDefault(subscriptionId, Mono.empty());
			})
			.doOnNext(sink -> {
				if (sink.isCancelled()) {
					log.debug("sink for {} disposed.", subscriptionId);
					return;
				}

				sink.next(new MessageEvent<>(publisher, data));
			})
			.then();
		}

		/**
		 * Lists a subscription once per id that still has a non-cancelled sink, so one shared by
		 * an old and new id appears twice; ids without a sink entry add nothing.
		 */
		public Mono<List<Subscription>> active() {
			final Collection<Subscription> subscriptions = state.subscriptions.values();

			if (log.isDebugEnabled()) {
				log.debug("check for active in {} subscription(s).", subscriptions.size());
			}

			return Flux.fromIterable(subscriptions)
					.flatMap(s ->
							Flux.fromIterable(s.ids())
									.flatMap(key ->
											// sink have not been created until someone asked for the flux
											// so allow empty mono to keep the flux going
											{
												final Mono<FluxSink<MessageEvent<?>>> mono = sinks.get(key);
												if (mono == null) {
													return Mono.empty();
												}
												return mono;
											})
									.filter(sink -> !sink.isCancelled())
									.map(sink -> s)
					).collectList();
		}

		public void reset(boolean stopped) {
			// A new unresolved gate is installed even when not stopped, holding callers until the
			// next successful join; on stop, pending unsubscribes are disposed and the sink and
			// subscription maps emptied.
			ready.getAndSet(new MonoAndSink<>());
			if (stopped) {
				unsubscribes.forEach((id, disposable) -> disposable.dispose());
				sinks.clear();
				subscriptions.clear();
			}
		}
	}
}
