/*
 * Implements the AGM side of a gateway peer. Incoming messages are dispatched into a shared State
 * that mirrors the known servers and their methods, routes events to inbound subscription
 * processors, and answers invocations and interest requests from locally registered handlers.
 * Outbound stream data, from registered stream methods and from accepted subscriptions, is pushed
 * as fluxes into one DirectProcessor; onJoinSuccess subscribes to it and sends each item as
 * Publish or Post. On join the peer records its new id, re-registers its handlers, restores active
 * subscriptions and only then signals ready. cleanup tears down peers, methods and outbound
 * subscriptions, then resets ready so register, call and subscribe wait for the next join.
 */
package com.ixrevel.glue.internal.gateway.agm;

import com.ixrevel.gateway.authentication.GatewayAuthenticationProvider;
import com.ixrevel.gateway.authentication.GatewayAuthenticationProviderFactory;
import com.ixrevel.gateway.connection.GatewayConnection;
import com.ixrevel.gateway.messages.Domain;
import com.ixrevel.gateway.messages.ErrorResponse;
import com.ixrevel.gateway.messages.GatewayMessage;
import com.ixrevel.gateway.messages.GatewayPeerMessage;
import com.ixrevel.gateway.messages.GatewayRequestResponse;
import com.ixrevel.gateway.messages.agm.Accepted;
import com.ixrevel.gateway.messages.agm.AddInterest;
import com.ixrevel.gateway.messages.agm.CallRequest;
import com.ixrevel.gateway.messages.agm.DropSubscription;
import com.ixrevel.gateway.messages.agm.Event;
import com.ixrevel.gateway.messages.agm.Invoke;
import com.ixrevel.gateway.messages.agm.Method;
import com.ixrevel.gateway.messages.agm.MethodsAdded;
import com.ixrevel.gateway.messages.agm.MethodsRemoved;
import com.ixrevel.gateway.messages.agm.PeerAdded;
import com.ixrevel.gateway.messages.agm.PeerRemoved;
import com.ixrevel.gateway.messages.agm.Post;
import com.ixrevel.gateway.messages.agm.Publish;
import com.ixrevel.gateway.messages.agm.RegisterRequest;
import com.ixrevel.gateway.messages.agm.RemoveInterest;
import com.ixrevel.gateway.messages.agm.ResultResponse;
import com.ixrevel.gateway.messages.agm.SubscribeRequest;
import com.ixrevel.gateway.messages.agm.SubscribedResponse;
import com.ixrevel.gateway.messages.agm.SubscriptionCancelled;
import com.ixrevel.gateway.messages.agm.UnregisterRequest;
import com.ixrevel.gateway.messages.agm.UnsubscribeRequest;
import com.ixrevel.gateway.messages.agm.Yield;
import com.ixrevel.gateway.messages.global.WelcomeResponse;
import com.ixrevel.gateway.peer.GatewayPeerException;
import com.ixrevel.glue.internal.core.Nullable;
import com.ixrevel.glue.internal.core.Optionals;
import com.ixrevel.glue.internal.gateway.AbstractPeer;
import com.ixrevel.glue.internal.gateway.GatewayHandshaker;
import com.ixrevel.glue.internal.gateway.GatewayRequestException;
import com.ixrevel.glue.internal.gateway.StateSubscriber;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.reactivestreams.Subscription;

import reactor.core.Disposable;
import reactor.core.Disposables;
import reactor.core.publisher.DirectProcessor;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.publisher.MonoProcessor;
import reactor.util.function.Tuple2;
import reactor.util.function.Tuples;

public class DefaultAgmPeer extends AbstractPeer implements AgmPeer {

	/**
	 * Metadata for this peer's own entry, used both for the placeholder instance and for the peer
	 * built from the welcome.
	 */
	public static final Map<String, Object> META = Collections.singletonMap("local", true);

	private final State state;

	public DefaultAgmPeer(GatewayConnection connection, GatewayHandshaker handshaker,
			GatewayAuthenticationProvider authenticationProvider) {
		super(connection, handshaker, authenticationProvider, Domain.AGM);
		// The instance id starts as "?" until onJoinSuccess swaps in the id the gateway assigns;
		// that previous value is then read to retarget restored subscriptions.
		this.state = new State(new PeerData("?", handshaker.getIdentity(), META));
	}

	public DefaultAgmPeer(GatewayConnection connection, GatewayHandshaker handshaker) {
		// Delegates with an authentication provider that the factory builds from null.
		this(connection, handshaker, GatewayAuthenticationProviderFactory.createProvider(null));
	}

	@Override
	protected void handleMessage(GatewayMessage message) {
		// Message types outside the cases below are passed to unhandledMessage.
		switch (message.getMessageType()) {
		case PEER_ADDED:
			handlePeerAdded((PeerAdded) message);
			break;
		case PEER_REMOVED:
			handlePeerRemoved((PeerRemoved) message);
			break;
		case METHODS_ADDED:
			handleMethodsAdded((MethodsAdded) message);
			break;
		case METHODS_REMOVED:
			handleMethodsRemoved((MethodsRemoved) message);
			break;
		case EVENT:
			handleEvent((Event) message);
			break;
		case SUBSCRIPTION_CANCELLED:
			handleSubscriptionCancelled((SubscriptionCancelled) message);
			break;

		case INVOKE:
			handleInvoke((Invoke) message);
			break;
		case ADD_INTEREST:
			handleAddInterest((AddInterest) message);
			break;
		case REMOVE_INTEREST:
			handleRemoveInterest((RemoveInterest) message);
			break;

		default:
			unhandledMessage(message);
			break;
		}
	}

	private void handleMethodsRemoved(MethodsRemoved message) {

		String serverId = message.getServerId();

		// Methods are stored per server id, so a removal for a server not in peersById is only
		// logged.
		Peer peer = state.peersById.get(serverId);
		if (peer == null) {
			log.warn("unknown peer: {}", serverId);
		} else {
			for (String methodId : message.getMethods()) {
				// removeMethod notifies method subscribers first and then drops the key from the
				// peer's map.
				state.removeMethod(peer, methodId);
				if (log.isDebugEnabled()) {
					log.debug("Removed Method [{}]: {}: {} ", message.getPeerId(), serverId, methodId);
				}
			}
		}
	}

	private void handleMethodsAdded(MethodsAdded message) {

		String serverId = message.getServerId();
		List<Method> methods = message.getMethods();

		// Added methods are kept only for servers already known through PeerAdded or the welcome;
		// others are logged and dropped.
		Peer peer = state.peersById.get(serverId);
		if (peer == null) {
			log.warn("ignoring methods form unknown peer {}: {}", serverId, methods);
		} else {
			for (Method method : methods) {
				state.addMethod(peer, method);
				if (log.isDebugEnabled()) {
					log.debug("Added Method [{}]: {}: {} ", message.getPeerId(), serverId, method);
				}
			}
		}
	}

	@Override
	public PeerData peerData() {
		// Returns the placeholder with id "?" before the first join, and afterwards the data of
		// the peer built from the latest welcome.
		return state.instance.get();
	}

	@Override
	protected Mono<Void> onJoinSuccess(WelcomeResponse welcome) {
		String id = welcome.getPeerId();
		Peer peer = new Peer(id, welcome.getResolvedIdentity(), META);
		// getAndSet returns the prior identity. On a first join its id is "?"; on a rejoin it is
		// the old gateway id, which the restore step below compares against.
		PeerData previous = state.instance.getAndSet(peer.data);

		// Adds this peer as a server, which notifies server subscribers. The streamProcessor
		// subscription set next flattens each flux pushed into it. It sends each event under the
		// new id, as a Post to its subscription id when private or as a Publish to its stream id
		// otherwise, and completes the event's sent future with the outcome. cleanup disposes it.
		state.addPeer(peer);

		//process outbound stream subscriptions
		state.streamSubscription.set(
				state.streamProcessor
						.flatMap(f -> f.flatMap(e -> send(Mono.just(e.isPrivate() ? new Post(id, ((PostEvent) e).getSubscriptionId(), null, null, e.getData())
								: new Publish(id, ((PublishEvent) e).getStreamId(), null, null, e.getData())))
								.doOnSuccess(e.sent::complete).doOnError(e.sent::completeExceptionally)))
						.subscribe()
		);

		//restore inbound stream subscriptions
		Mono<Void> subscribe = Flux.fromStream(new ArrayList<>(state.active.entrySet()).stream())
				.flatMap(entry -> {
					// The entries are copied before iterating because subscribed() removes and
					// re-puts keys in active while the restore runs.
					String existingSubscriptionId = entry.getKey();
					StreamSubscriptionReference reference = entry.getValue();
					InvocationArgs invocation = reference.args;

					//entry belongs to updated server
					if (invocation.serverId().equals(previous.id())) {
						// Example: with previous id "p1" and new id "p2", a subscription to one of
						// this peer's own methods on "p1" is resent to "p2" with the same method
						// and argument. Subscriptions to other servers keep their server id.
						invocation = InvocationArgs.of(id, invocation.methodId(), invocation.arg());
					}

					// Passing the old subscription id makes subscribed() move the existing
					// reference under the new id, with the invocation as sent now. Its localId, and
					// so its inbound processor, stays the same, so consumers keep their stream across
					// a reconnect.
					return subscribe(id, invocation, existingSubscriptionId);
				})
				.then();

		//restore method registration
		Mono<Void> register = Flux.fromIterable(new ArrayList<>(state.methodHandlers.values()))
				.flatMap(handler -> {
					//update peerId in all handlers
					return register(handler.peer(id));
				})
				.then();

		// Registration finishes before the restore, so own methods are already in methodHandlers
		// when subscribe checks them. doFinally emits into ready whether the chain succeeds or
		// fails.
		return register.then(subscribe)
				.doFinally(s -> state.ready.get().onNext(this));
	}


	private void handlePeerRemoved(PeerRemoved message) {
		String id = message.getRemovedId();

		// removePeer notifies method subscribers with the peer's keys and then server subscribers;
		// an unknown id does nothing.
		state.removePeer(id);

		if (log.isDebugEnabled()) {
			log.debug("Removed Peer [{}]: {}", message.getPeerId(), id);
		}
	}

	private void handlePeerAdded(PeerAdded message) {
		String id = message.getNewPeerId();
		// A PeerAdded without a new peer id is ignored.
		if (id == null) {
			return;
		}

		// addPeer puts by id, so a repeated PeerAdded for the same id replaces the Peer, along
		// with its methods map, with a fresh empty one.
		Peer peer = new Peer(id, message.getIdentity(), message.getMeta());
		state.addPeer(peer);

		if (log.isDebugEnabled()) {
			log.debug("Added Peer [{}]: {}", message.getPeerId(), id);
		}

	}

	private void handleEvent(Event message) {

		Boolean oob = message.getOob();
		Map<String, Object> data = message.getData();

		// Normalizes the payload, with a null oob becoming false and null data an empty map, so
		// consumers never see null parts in the tuple.
		Tuple2<Boolean, Map<String, Object>> event = Tuples.of(
				Optional.ofNullable(oob).orElse(Boolean.FALSE),
				Optional.ofNullable(data).orElseGet(Collections::<String, Object>emptyMap)
		);

		String subscriptionId = message.getSubscriptionId();

		if (log.isDebugEnabled()) {
			log.debug("Received Event[{}]: {}", message.getPeerId(), subscriptionId);
			log.trace("{}:{}", oob, data);
		}

		// The lookup goes from gateway subscription id to the active reference, then its localId,
		// then the processor. Events for ids that are unknown or already cancelled are logged and
		// dropped.
		Optionals.ifPresentOrElse(state.inbound(subscriptionId),
				processor -> processor.onNext(event),
				() -> log.warn("ignoring event for subscription id '{}' (no processor registered)", subscriptionId));
	}

	private void handleSubscriptionCancelled(SubscriptionCancelled message) {
		String subscriptionId = message.getSubscriptionId();

		// Fails the inbound processor with a CancellationException carrying the reason and drops
		// both map entries; an unknown id does nothing.
		state.subscriptionCancelled(subscriptionId, message.getReason());

		if (log.isDebugEnabled()) {
			log.debug("Cancelled Subscription [{}]: {}", message.getPeerId(), subscriptionId);
		}

	}

	public Mono<DefaultAgmPeer> ready() {
		// Returns whichever processor is current; cleanup replaces it, so a Mono taken before a
		// disconnect refers to the old processor.
		return state.ready.get();
	}

	private void handleInvoke(Invoke message) {
		String callerId = message.getCallerId();
		String methodId = message.getMethodId();

		// The own peer id is resolved first. A result becomes a Yield and an Exception becomes an
		// ErrorResponse, both keyed by the invocation id, and the reply goes through send.
		send(peerId().flatMap(peerId ->
				state.invoke(methodId, message.getArgumentsKv(), callerId)
						.map(result -> {

							log.debug("Yield [{}]: result for {} to {}", peerId, methodId, callerId);
							return (GatewayMessage) new Yield(message.getInvocationId(), peerId, result);
						})
						.onErrorResume(Exception.class, x -> {
							log.warn("Exception occurred while handing invoke on own method {} from caller {} with arguments {}: ",
									methodId, callerId, message.getArgumentsKv(), x);

							String reasonUri;
							Map<String, Object> context;

							// InvalidPeerException maps to the invalid-peer reason, with the
							// exception's peer id as callerId context; any other Exception maps to
							// invocation failure with no context.
							if (x instanceof InvalidPeerException) {
								reasonUri = "global.errors.invalid_peer";
								context = Collections.singletonMap("callerId", ((InvalidPeerException) x).getPeerId());
							} else {
								reasonUri = "agm.errors.invocation.failure";
								context = null;
							}

							ErrorResponse response = new ErrorResponse(
									message.getInvocationId(),
									peerId,
									reasonUri,
									x.getMessage(),
									context,
									Domain.AGM.getDomainName());

							return Mono.just(response);
						})
		)).subscribe();

	}

	private void handleAddInterest(AddInterest message) {
		String methodId = message.getMethodId();
		String subscriptionId = message.getSubscriptionId();

		// The reply message is paired with the accepted stream so that the stream is wired only
		// after the reply has been sent.
		Mono<Tuple2<GatewayPeerMessage, StreamFlux<Map<String, Object>>>> responseMono = peerId().flatMap(peerId -> {
			String callerId = message.getCallerId();
			return state.addInterest(methodId, message.getArgumentsKv(), callerId)
					.map(streamFlux -> {
						// The stream id joins method and branch ids; for example, method "m1" with
						// branch "b2" gives "m1_b2".
						String streamId = streamId(methodId, streamFlux.id());

						log.debug("Accepted Interest [{}]: from {} for {} on {}", peerId, callerId, methodId, streamId);
						Accepted response = new Accepted(subscriptionId, peerId, streamId);
						return Tuples.<GatewayPeerMessage, StreamFlux<Map<String, Object>>>of(response, streamFlux);
					})
					.onErrorResume(Exception.class, e -> {
						String reason = e.getMessage();

						log.debug("Rejected Interest [{}]: from {} for {} because of {}", peerId, callerId, methodId, reason);
						ErrorResponse response = new ErrorResponse(
								subscriptionId,
								peerId,
								"agm.errors.subscription.rejected",
								reason, null,
								Domain.AGM.getDomainName());

						// A rejection carries an empty StreamFlux, which the next step checks to
						// skip starting any stream.
						return Mono.just(Tuples.<GatewayPeerMessage, StreamFlux<Map<String, Object>>>of(
								response,
								AgmPeer.StreamFlux.<Map<String, Object>>empty()
						));
					});
		});

		responseMono.flatMap(response -> {
			GatewayPeerMessage responseMessage = response.getT1();

			// doOnTerminate runs after the reply send completes or fails. The DropSubscription
			// Mono is handed to accepted, which subscribes to it only when the event flux
			// terminates.
			return send(Mono.just(responseMessage)).doOnTerminate(() -> {
				StreamFlux<Map<String, Object>> streamFlux = response.getT2();
				if (!streamFlux.isEmpty()) {
					state.accepted(subscriptionId, streamFlux.events(),
							send(Mono.<GatewayMessage>just(new DropSubscription(responseMessage.getPeerId(), subscriptionId, null, null)))
					);
				}
			});

		}).subscribe();

	}

	private void handleRemoveInterest(RemoveInterest message) {
		String subscriptionId = message.getSubscriptionId();

		// Only the subscription id is used to find the outbound stream. Cancelling is not a
		// termination, so the doOnTerminate in accepted does not send a DropSubscription for it.
		state.removeInterest(subscriptionId,
				message.getMethodId(),
				message.getCallerId());

		if (log.isDebugEnabled()) {
			log.debug("Removed Interest [{}]: {}", message.getPeerId(), subscriptionId);
		}
	}

	@Override
	protected void cleanup(boolean stopped) {
		//reset processor
		state.ready.set(MonoProcessor.<DefaultAgmPeer>create());

		// Copies are taken because removeMethod and removePeer mutate the maps being walked.
		Collection<Peer> peers = new ArrayList<>(state.peersById.values());

		peers.forEach(peer -> {
			//cleanup methods
			ArrayList<Method> peerMethods = new ArrayList<>(peer.methods.values());
			// Each method is removed one by one so that method subscribers get an onRemoved per
			// key before the peer itself is removed.
			peerMethods
					.stream()
					.map(Method::getId)
					.collect(Collectors.toList())
					.forEach(val -> state.removeMethod(peer, val));
		});

		//cleanup peers
		new ArrayList<>(state.peersById.keySet()).forEach(state::removePeer);


		// Inbound processors are completed and dropped only on a final stop (a later unsubscribe
		// reply then finds none to fail). Otherwise they stay, with the active map, so
		// onJoinSuccess can resubscribe into them.
		if (stopped) {
			// Completing over a copy lets the map be cleared right after.
			new ArrayList<>(state.inbound.values()).forEach(DirectProcessor::onComplete);
			state.inbound.clear();
		}

		// Cancels every producer subscription still recorded for accepted interests.
		new ArrayList<>(state.outbound.values()).forEach(Subscription::cancel);

		//dispose published streams
		state.streamSubscription.getAndSet(Disposables.disposed()).dispose();

		// Runs after the local state is torn down.
		super.cleanup(stopped);
	}

	/**
	 * An item on streamProcessor. The onJoinSuccess pipeline completes the sent future normally
	 * when the message is sent, or exceptionally when sending fails.
	 */
	static abstract class StreamOutgoingEvent {

		private final Map<String, Object> data;
		final CompletableFuture<Void> sent;

		/**
		 * Indicates if an event will be sent as Post or Publish
		 */
		abstract boolean isPrivate();

		protected StreamOutgoingEvent(Map<String, Object> data, CompletableFuture<Void> sent) {
			this.data = data;
			this.sent = sent;
		}

		public Map<String, Object> getData() {
			return data;
		}

	}

	/**
	 * A Publish item. Its future comes from the stream handler's data tuple, so the producer
	 * learns when each item was sent.
	 */
	static class PublishEvent extends StreamOutgoingEvent {
		private final String streamId;

		@Override
		boolean isPrivate() {
			return false;
		}

		PublishEvent(Map<String, Object> data, String streamId, CompletableFuture<Void> sent) {
			super(data, sent);
			this.streamId = streamId;
		}

		public String getStreamId() {
			return streamId;
		}

	}

	/**
	 * A Post item addressed to one accepted subscription; it creates its own future.
	 */
	static class PostEvent extends StreamOutgoingEvent {
		private final String subscriptionId;

		@Override
		boolean isPrivate() {
			return true; //post
		}

		PostEvent(Map<String, Object> data, String subscriptionId) {
			super(data, new CompletableFuture<>());
			this.subscriptionId = subscriptionId;
		}

		public String getSubscriptionId() {
			return subscriptionId;
		}

	}

	/**
	 * All mutable AGM state lives in plain HashMaps and lists, shared by the message handlers, the
	 * public API and cleanup.
	 */
	private class State {

		final Map<String, Handler> methodHandlers = new HashMap<>();

		final Map<String, Peer> peersById = new HashMap<>();
		/**
		 * Kept in an AtomicReference because cleanup swaps in a new processor for every connection
		 * cycle.
		 */
		final AtomicReference<MonoProcessor<DefaultAgmPeer>> ready = new AtomicReference<>(MonoProcessor.<DefaultAgmPeer>create());

		final List<StateSubscriber<String, PeerData>> serverSubscribers = new ArrayList<>();
		final List<StateSubscriber<MethodKey, Method>> methodSubscribers = new ArrayList<>();

		/**
		 * Holds this peer's own data, swapped by onJoinSuccess.
		 */
		final AtomicReference<PeerData> instance;

		//published streams (piped)
		final DirectProcessor<Flux<StreamOutgoingEvent>> streamProcessor = DirectProcessor.create();

		//active subscriptions (live keys)
		final Map<String, StreamSubscriptionReference> active = new HashMap<>();

		//inbound stream subscriptions (kept alive by consumer, but could die with cancellation, or rebuilt due to reconnect)
		final Map<String, DirectProcessor<Tuple2<Boolean, Map<String, Object>>>> inbound = new HashMap<>();

		//outbound stream subscriptions (kept alive by producer, but could die after completion or error)
		final Map<String, Subscription> outbound = new HashMap<>();

		//disposable representing the stream subscription
		final AtomicReference<Disposable> streamSubscription = new AtomicReference<>(Disposables.disposed());

		State(PeerData instance) {
			this.instance = new AtomicReference<>(instance);
		}

		/**
		 * put replaces any peer with the same id, and server subscribers are notified on every
		 * call.
		 */
		void addPeer(Peer peer) {
			DefaultAgmPeer.this.state.peersById.put(peer.id(), peer);
			PeerData instance = peer.data;
			serverSubscribers.forEach(subscriber -> subscriber.onAdded(instance.id(), instance));
		}

		void removePeer(String id) {
			Peer peer = DefaultAgmPeer.this.state.peersById.remove(id);

			if (peer != null) {
				// An unmodifiable view of the removed peer's method keys, passed to each method
				// subscriber.
				Set<MethodKey> keys = Collections.unmodifiableSet(peer.methods.keySet());
				methodSubscribers.forEach(subscriber -> subscriber.onRemoved(keys));
				serverSubscribers.forEach((subscriber) -> subscriber.onRemoved(id));
			}
		}

		/**
		 * Replays every known peer to the new subscriber before adding it, so it starts from the
		 * current state. The returned Disposable unsubscribes it.
		 */
		Disposable addServerSubscriber(StateSubscriber<String, PeerData> subscriber) {
			DefaultAgmPeer.this.state.peersById.values()
					.forEach(peer -> subscriber.onAdded(peer.id(), peer.data));

			DefaultAgmPeer.this.state.serverSubscribers.add(subscriber);

			return () -> DefaultAgmPeer.this.state.serverSubscribers.remove(subscriber);
		}

		Disposable addMethodSubscriber(StateSubscriber<MethodKey, Method> subscriber) {
			// Replays each peer's whole methods map through onAdded(map) before the subscriber
			// starts receiving incremental changes.
			DefaultAgmPeer.this.state.peersById.values()
					.forEach(peer -> subscriber.onAdded(peer.methods));

			DefaultAgmPeer.this.state.methodSubscribers.add(subscriber);

			return () -> DefaultAgmPeer.this.state.methodSubscribers.remove(subscriber);
		}

		void addMethod(Peer peer, Method method) {
			MethodKey key = MethodKey.of(peer.id(), method.getId());
			// The key combines peer id and method id; re-adding the same method overwrites the
			// entry and notifies again.
			peer.methods.put(key, method);

			methodSubscribers.forEach(subscriber -> subscriber.onAdded(key, method));
		}

		void removeMethod(Peer peer, String methodId) {
			MethodKey key = MethodKey.of(peer.id(), methodId);

			// Subscribers are told before the key leaves the peer's map.
			methodSubscribers.forEach(subscriber -> subscriber.onRemoved(key));

			peer.methods.remove(key);
		}

		/**
		 * Handler::invoke maps a stream-only handler to null, which Optional turns into empty, so
		 * it takes the same error path as an unknown id.
		 */
		Mono<Map<String, Object>> invoke(String methodId, Map<String, Object> arguments, String callerId) {
			// An unknown method id, or one of a stream method, is answered with an error.
			return Mono.justOrEmpty(Optional.ofNullable(state.methodHandlers.get(methodId)).map(Handler::invoke))
					.switchIfEmpty(Mono.error(() -> new GatewayPeerException("method not found")))
					.flatMap(handler -> handler.handle(arguments, callerId));
		}

		Mono<StreamFlux<Map<String, Object>>> addInterest(String methodId, Map<String, Object> arguments, String callerId) {
			// A missing handler makes fromSupplier complete empty, which becomes "method not
			// found".
			return Mono.fromSupplier(() -> state.methodHandlers.get(methodId))
					.switchIfEmpty(Mono.error(() -> new GatewayPeerException("method not found")))
					.flatMap(handler -> handler.stream().accept(arguments, callerId));
		}

		void accepted(String subscriptionId, Flux<Map<String, Object>> events, Mono<Void> drop) {
			log.debug("accepted outbound subscription {}", subscriptionId);
			// Wraps the producer flux. On subscribe its Subscription is stored under the id, each
			// value becomes a PostEvent, and values that error are skipped instead of ending the
			// stream. On completion or error the drop message is sent, and the map entry is
			// removed once that send succeeds.
			streamProcessor.onNext(events
					.doOnSubscribe(s -> {
						state.outbound.put(subscriptionId, s);
					})
					.map(data -> {
						log.debug("post to outbound subscription {} following data {}", subscriptionId, data);
						return (StreamOutgoingEvent) new PostEvent(data, subscriptionId);
					})
					//ignore error so that stream is not terminated:
					.onErrorContinue((e, v) -> {
						log.debug("ignoring error on outbound subscription {} caused by {}", subscriptionId, v, e);
					})
					.doOnTerminate(() -> {
						log.debug("terminated outbound subscription {}", subscriptionId);
						//signal consumer and cleanup local registry entry
						drop
								.doOnSuccess(r -> state.outbound.remove(subscriptionId))
								.subscribe();
					}));
		}

		void removeInterest(String subscriptionId, String methodId, String callerId) {
			// Removes and cancels the producer; a missing entry is logged at warn.
			Optional<Subscription> subscription = Optional.ofNullable(state.outbound.remove(subscriptionId));
			subscription.ifPresent(Subscription::cancel);

			if (log.isWarnEnabled() && !subscription.isPresent()) {
				log.warn("missing outbound subscription {}", subscriptionId);
			}
		}

		/**
		 * Example: on reconnect, existing "s1" with localId L is answered as "s2". active loses
		 * "s1" and gains "s2" mapped to (L, new invocation), and computeIfAbsent returns L's
		 * existing processor, so consumers keep their stream. With a null existing id,
		 * HashMap.remove(null) gives null, so a new UUID localId and a new processor are created.
		 */
		Tuple2<StreamSubscriptionReference, DirectProcessor<Tuple2<Boolean, Map<String, Object>>>> subscribed(
				String subscriptionId, String peerId, InvocationArgs invocation, @Nullable String existingSubscriptionId) {
			log.debug("subscribed inbound subscription {} for {}", subscriptionId, invocation);

			//1. replace reference with new subscription id
			//2. reuse existing stream subscription (its localId) with the invocation as now sent
			StreamSubscriptionReference reference = Optional.ofNullable(active.remove(existingSubscriptionId))
					.map(existing -> new StreamSubscriptionReference(existing.localId, invocation))
					.orElseGet(() ->
							StreamSubscriptionReference.create(invocation));

			active.put(subscriptionId, reference);
			DirectProcessor<Tuple2<Boolean, Map<String, Object>>> processor = inbound.computeIfAbsent(
					reference.localId,
					id -> DirectProcessor.<Tuple2<Boolean, Map<String, Object>>>create());
			return Tuples.of(reference, processor);
		}

		Optional<DirectProcessor<Tuple2<Boolean, Map<String, Object>>>> inbound(String subscriptionId) {
			// A two-step lookup that goes from gateway id to reference, then from localId to
			// processor.
			return Optional.ofNullable(active.get(subscriptionId)).flatMap(reference -> inbound(reference));
		}

		Optional<DirectProcessor<Tuple2<Boolean, Map<String, Object>>>> inbound(StreamSubscriptionReference reference) {
			// A null reference yields empty.
			return Optional.ofNullable(reference).map(r -> inbound.get(reference.localId));
		}

		void subscriptionCancelled(String subscriptionId, String reason) {
			// Both entries are dropped. If the inbound processor was already removed, as after a
			// final stop, nothing is signalled.
			Optional.ofNullable(active.remove(subscriptionId))
					.map(reference -> this.inbound.remove(reference.localId))
					.ifPresent(p -> p.onError(new CancellationException(reason)));
		}

	}

	/**
	 * A server as seen by this peer; its methods are keyed by MethodKey, built from this peer's id
	 * and the method id.
	 */
	static final class Peer {
		private final Map<MethodKey, Method> methods = new HashMap<>();
		private final PeerData data;

		Peer(String id, Map<String, Object> identity, @Nullable Map<String, Object> metadata) {
			this.data = new PeerData(id, identity, metadata);
		}

		public String id() {
			return data.id();
		}

	}

	/**
	 * localId stays fixed across reconnects, while args holds the invocation most recently sent to
	 * the gateway.
	 */
	final static class StreamSubscriptionReference {
		private final String localId;
		private final InvocationArgs args;

		StreamSubscriptionReference(String localId, InvocationArgs args) {
			this.localId = localId;
			this.args = args;
		}

		static StreamSubscriptionReference create(InvocationArgs args) {
			// A random UUID, so each new inbound subscription gets its own processor key.
			String localId = UUID.randomUUID().toString();
			return new StreamSubscriptionReference(localId, args);
		}

	}

	/**
	 * The two register overloads set exactly one of invokeHandler and streamHandler, leaving the
	 * other null.
	 */
	static class Handler {
		private final String peerId;
		private final Method method;
		private final AgmPeer.MethodHandler invokeHandler;
		private final AgmPeer.StreamHandler streamHandler;

		Handler(String peerId, Method method, AgmPeer.MethodHandler invokeHandler, AgmPeer.StreamHandler streamHandler) {
			this.peerId = peerId;
			this.method = method;
			this.invokeHandler = invokeHandler;
			this.streamHandler = streamHandler;
		}

		public String peer() {
			return peerId;
		}

		/**
		 * Returns a copy bound to a new peer id; onJoinSuccess uses it to re-register under the id
		 * from the welcome.
		 */
		public Handler peer(String id) {
			return new Handler(id, method, invokeHandler, streamHandler);
		}

		public Method method() {
			return method;
		}

		public AgmPeer.MethodHandler invoke() {
			return invokeHandler;
		}

		public AgmPeer.StreamHandler stream() {
			return streamHandler;
		}

	}

	@Override
	public Mono<MethodKey> register(Method method, MethodHandler callHandler) {
		// Waits for ready before reading the peer id, so registration is sent only after a join.
		return ready().then(peerId())
				.map((peerId) -> new Handler(peerId, method, callHandler, null))
				.flatMap(this::register);
	}

	/**
	 * On SUCCESS the handler is stored under its method id, replacing any earlier one. A stream
	 * handler's data is also turned into Publish items on streamProcessor. Any other response type
	 * is reported and leaves the Mono never completing.
	 */
	private Mono<MethodKey> register(Handler handler) {

		Mono<GatewayRequestResponse> requestMono = sendRequest((requestId) -> new RegisterRequest(
				requestId,
				handler.peer(),
				Collections.singletonList(handler.method())));

		return requestMono.flatMap(response -> {
			switch (response.getMessageType()) {
			case ERROR:
				ErrorResponse error = (ErrorResponse) response;
				return Mono.error(GatewayRequestException.forError(error));
			case SUCCESS:
				String methodId = handler.method().getId();
				state.methodHandlers.put(methodId, handler);

				//setup stream forwarding if exists
				Optional.ofNullable(handler.streamHandler).ifPresent(streamHandler -> {
					Flux<StreamOutgoingEvent> outgoing = streamHandler
							.data()
							.flatMap(streamFlux -> toPublishEvents(streamId(methodId, streamFlux.id()), streamFlux.events()));

					state.streamProcessor.onNext(outgoing);
				});

				return Mono.just(MethodKey.of(handler.peer(), methodId));

			default:
				unhandledMessage(response);
				break;
			}

			return Mono.<MethodKey>never();
		});
	}

	private static Flux<PublishEvent> toPublishEvents(String streamId, Flux<Tuple2<Map<String, Object>, CompletableFuture<Void>>> events) {
		// Pairs each data map with its own future inside the PublishEvent.
		return events.map(e -> new PublishEvent(e.getT1(), streamId, e.getT2()));
	}

	/**
	 * produces a composite stream id (for published data): <b>[methodId]_[branchId]</b>
	 */
	private static String streamId(@Nullable String methodId, @Nullable String branchId) {

		// Examples: ("m", "b") gives "m_b", ("m", null) gives "m", (null, "b") gives "_b", and
		// (null, null) gives "".
		Optional<String> suffix = Optional.ofNullable(branchId)
				.map(streamId -> "_" + streamId);

		return Optional.ofNullable(methodId)
				.map(id -> id + suffix.orElse(""))
				.orElseGet(() -> suffix.orElse(""));
	}

	@Override
	public Map<MethodKey, Method> methods() {
		// Builds a new snapshot map that merges every known server's methods.
		return state.peersById
				.entrySet()
				.stream()
				.flatMap(peerEntry -> peerEntry.getValue().methods.entrySet().stream())
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

	}

	@Override
	public Disposable methods(StateSubscriber<MethodKey, Method> listener) {
		return state.addMethodSubscriber(listener);
	}

	@Override
	public Map<String, PeerData> servers() {
		// A new snapshot of server id to PeerData.
		return state.peersById
				.entrySet()
				.stream()
				.collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().data));
	}

	@Override
	public Disposable servers(StateSubscriber<String, PeerData> listener) {
		return state.addServerSubscriber(listener);
	}

	@Override
	public Mono<MethodKey> register(Method method, AgmPeer.StreamHandler streamHandler) {
		return ready().then(peerId())
				.map((peerId) -> new Handler(peerId, method, null, streamHandler))
				.flatMap(this::register);
	}

	@Override
	public Mono<Void> unregister(@Nullable String methodId) {
		// An unknown or null id finds no handler and completes empty without sending a request.
		// The two-argument remove deletes only if the stored handler is still this one.
		return Mono.justOrEmpty(state.methodHandlers.get(methodId))
				.flatMap(handler -> {
					Mono<GatewayRequestResponse> requestMono = sendRequest((requestId) -> new UnregisterRequest(
							requestId,
							handler.peer(),
							Collections.singletonList(methodId)));

					return requestMono.flatMap(response -> {
						switch (response.getMessageType()) {
						case ERROR:
							ErrorResponse error = (ErrorResponse) response;
							return Mono.error(GatewayRequestException.forError(error));
						case SUCCESS:
							state.methodHandlers.remove(methodId, handler);
							return Mono.empty();

						default:
							unhandledMessage(response);
							break;
						}

						return Mono.never();
					});

				});
	}

	@Override
	public Mono<Map<String, Object>> call(InvocationArgs invocation) {
		// The request is sent only when the target server is known and lists invocation.target().
		// Otherwise the result is empty, which switchIfEmpty turns into "method not found".
		return ready().then(peerId())
				.flatMap(peerId -> {
					Peer peer = state.peersById.get(invocation.serverId());

					return peer != null && peer.methods.containsKey(invocation.target())
							? sendRequest((requestId) -> new CallRequest(
							requestId, peerId, peer.id(), invocation.methodId(), null, invocation.arg(), null))
							.flatMap(response -> {
								switch (response.getMessageType()) {
								case ERROR:
									ErrorResponse error = (ErrorResponse) response;
									return Mono.error(GatewayRequestException.forError(error));
								case RESULT:
									ResultResponse result = (ResultResponse) response;
									return Mono.just(result.getResult());

								default:
									unhandledMessage(response);
									break;
								}
								return Mono.<Map<String, Object>>never();
							})
							: Mono.<Map<String, Object>>empty();
				})
				.switchIfEmpty(Mono.<Map<String, Object>>error(() -> new GatewayPeerException("method not found")));
	}

	@Override
	public Mono<Void> fire(InvocationArgs invocation) {
		// Does not wait on ready. Sends a CallRequest with a null request id and completes once it
		// is sent, without awaiting any result.
		return peerId()
				.flatMap(peerId -> {
					Peer peer = state.peersById.get(invocation.serverId());

					return peer != null && peer.methods.containsKey(invocation.target())
							? send(Mono.<GatewayMessage>just(new CallRequest(
							null, peerId, peer.id(), invocation.methodId(), null, invocation.arg(), null)))
							: Mono.<Void>error(() -> new GatewayPeerException("method not found"));
				});
	}

	@Override
	public Mono<StreamFlux<Tuple2<Boolean, Map<String, Object>>>> subscribe(InvocationArgs invocation) {
		// Waits for ready, subscribes with no prior id, and exposes the processor as a branch
		// stream named by the reference's localId.
		return ready().then(peerId())
				.flatMap(peerId -> subscribe(peerId, invocation, null))
				.switchIfEmpty(Mono.<Tuple2<StreamSubscriptionReference, DirectProcessor<Tuple2<Boolean, Map<String, Object>>>>>error(() -> new GatewayPeerException("method not found")))
				.map(t ->
						AgmPeer.StreamFlux.branchStream(
								t.getT1().localId,
								t.getT2().doOnCancel(() -> {
									// The gateway subscription id can change on every reconnect,
									// so it is looked up by the reference's localId at cancel time rather
									// than captured when subscribing. If none matches, null is
									// sent.
									String subscriptionId = state.active.entrySet()
											.stream()
											.filter(e -> e.getValue().localId.equals(t.getT1().localId))
											.map(Map.Entry::getKey)
											.findAny()
											.orElse(null);

									//send unsubscribe request
									peerId()
											.flatMap(peerId -> sendRequest((requestId) -> new UnsubscribeRequest(requestId, peerId,
													subscriptionId, null, null)))
											.doOnSuccess(r -> state.subscriptionCancelled(subscriptionId, "unsubscribed"))
											.subscribe(null, e -> log.debug("unsubscribe of {} not completed", subscriptionId, e));
								})
						));
	}

	/**
	 * existingSubscriptionId is non-null only during the restore in onJoinSuccess; it is passed
	 * through to State.subscribed.
	 */
	private Mono<Tuple2<StreamSubscriptionReference, DirectProcessor<Tuple2<Boolean, Map<String, Object>>>>> subscribe(String peerId,
			InvocationArgs invocation, @Nullable String existingSubscriptionId) {

		Peer peer = state.peersById.get(invocation.serverId());

		// Nothing is sent unless the target server is known and advertises the method; our own
		// server's method counts once registered, since its methods-added may still be on the way
		// when a restore follows the re-registration. The empty result becomes "method not found"
		// in the public subscribe.
		return peer != null && (peer.methods.containsKey(invocation.target())
				|| peer.id().equals(peerId) && state.methodHandlers.containsKey(invocation.methodId()))
				//only subscribe to methods known for the target server
				? sendRequest((requestId) -> new SubscribeRequest(requestId, peerId,
				invocation.serverId(), invocation.methodId(), null, invocation.arg(), null))
				.flatMap(response -> {
					// Any response type besides ERROR and SUBSCRIBED is reported, and the Mono
					// never completes.
					switch (response.getMessageType()) {
					case ERROR:
						ErrorResponse error = (ErrorResponse) response;
						return Mono.error(GatewayRequestException.forError(error));

					case SUBSCRIBED: {
						SubscribedResponse subscribed = (SubscribedResponse) response;
						String subscriptionId = subscribed.getSubscriptionId();
						// The id assigned by the gateway becomes the new key in active, while the
						// localId is reused when an existing id is given.
						return Mono.just(state.subscribed(subscriptionId, peerId, invocation, existingSubscriptionId));
					}

					default:
						unhandledMessage(response);
						break;
					}
					return Mono.never();
				})
				: Mono.empty();

	}

}
