/*
 * Implements channels on top of shared contexts. Each channel is a context named by a fixed prefix
 * plus the channel name and holds data and meta entries. create() builds a ChannelContext for a
 * window, keyed by the window's channel key or a random one. It registers a Channel, joins the
 * initial channel and announces the key through the announce method. Remote callers join or leave
 * through the registered command method, and the channels map links each key to its live Channel
 * until that Channel closes.
 */
package com.ixrevel.glue.internal.channels;

import com.ixrevel.glue.core.AsynchronousCloseable;
import com.ixrevel.glue.core.GlueException;
import com.ixrevel.glue.core.ReifiedType;
import com.ixrevel.glue.core.contexts.Context;
import com.ixrevel.glue.core.contexts.SharedContexts;
import com.ixrevel.glue.core.interop.Instance;
import com.ixrevel.glue.core.interop.Interop;
import com.ixrevel.glue.core.interop.InvocationOptions;
import com.ixrevel.glue.core.interop.MethodDefinition;
import com.ixrevel.glue.core.interop.MethodRegistration;
import com.ixrevel.glue.core.interop.ServerMethod;
import com.ixrevel.glue.desktop.channels.ChannelContext;
import com.ixrevel.glue.desktop.channels.ChannelContextSubscriber;
import com.ixrevel.glue.desktop.channels.Channels;
import com.ixrevel.glue.desktop.windows.Window;
import com.ixrevel.glue.internal.contexts.ContextPathsNotSupportedException;
import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.Nullable;
import com.ixrevel.glue.internal.gateway.context.ContextPeer;
import com.ixrevel.glue.internal.windows.InternalWindow;
import com.ixrevel.glue.internal.windows.InternalWindowPeer;
import com.ixrevel.glue.internal.windows.LocalWindowPeer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.Disposable;
import reactor.core.publisher.Mono;

public class ChannelContexts implements Channels {

	private static final Logger log = LoggerFactory.getLogger(ChannelContexts.class);

	private static final String CHANNEL_CONTEXT_PREFIX = "___channel___";
	/**
	 * Passed with each context subscribe and update below: read-only, with empty data and meta
	 * maps.
	 */
	static final Map<String, Object> EMPTY_CHANNEL_CONTEXT;

	static {
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("data", Collections.emptyMap());
		data.put("meta", Collections.emptyMap());
		EMPTY_CHANNEL_CONTEXT = Collections.unmodifiableMap(data);
	}

	public static ChannelKey channelKey(String key) {
		// Splits at the first colon, so "win:12" gives type "win" and id "12". With no colon
		// indexOf is -1, so the id is the whole key and the type is "swId": "abc" gives swId/abc.
		int colonIndex = key.indexOf(":");
		String id = key.substring(colonIndex + 1);
		String type = (colonIndex < 0) ? "swId" : key.substring(0, colonIndex);
		return channelKey(type, id);
	}

	public static ChannelKey channelKey(String type, long id) {
		return channelKey(type, String.valueOf(id));
	}

	public static ChannelKey channelKey(String type, String id) {
		return new ChannelKey(type, id);
	}

	static final String ANNOUNCE_METHOD_NAME = "T42.Channels.Announce";
	static final String COMMAND_METHOD_NAME = "T42.Channels.Command";

	private final ContextPeer contextPeer;
	private final SharedContexts contexts;
	private final Interop interop;
	/**
	 * Deferred and cached, the registration runs once on the first subscription. Every later
	 * subscriber shares that result, a failure included.
	 */
	private final Mono<MethodRegistration> commandMethod;
	/**
	 * An entry is removed when its Channel closes, and only while it still maps to that same
	 * Channel.
	 */
	private final ConcurrentMap<ChannelKey, Channel> channels = new ConcurrentHashMap<>();

	public ChannelContexts(ContextPeer contextPeer, SharedContexts contexts, Interop interop) {
		this.contextPeer = Check.notNull(contextPeer, "contextPeer");
		this.contexts = Check.notNull(contexts, "contexts");
		this.interop = Check.notNull(interop, "interop");
		this.commandMethod = Mono.defer(() -> Mono.fromCompletionStage(
				interop.registerAsync(MethodDefinition.builder(COMMAND_METHOD_NAME).withAccepts("String command, String? channel").build(), this::handleChannelCommand)))
				.cache();
	}

	@Override
	public Collection<String> names() {
		return channelNames();
	}

	private List<String> channelNames() {
		return contextPeer.names().stream()
				.filter(ChannelContexts::isChannelContext)
				.map(ChannelContexts::channelName)
				.collect(Collectors.toList());
	}

	@Override
	public CompletionStage<Collection<String>> all() {
		// Waits for the command method registration, then reads the channel names as they are at
		// that moment.
		return commandMethod
				.then(
						Mono.fromCallable(this::names)
				)
				.toFuture();
	}

	/**
	 * Each channel's context ({data, meta}) under the channel's name.
	 */
	public CompletionStage<Map<String, ?>> list() {
		// Subscribes to each channel's context one after another by chaining futures, and then
		// closes all those subscriptions before returning the map of names to data. names.stream()
		// is sequential, and reduce calls the combiner only for parallel streams.
		return all()
				.thenCompose(names -> names.stream()
						.reduce(
								CompletableFuture.completedFuture(new ArrayList<Context<Map<String, Object>>>()),
								(future, name) -> future.thenCompose(list -> contexts.subscribe(contextName(name)).thenApply(context -> {
									list.add(context);
									return list;
								})),
								(l1, l2) -> {
									throw new UnsupportedOperationException();
								}
						)
				)
				.thenCompose(list -> {
					Map<String, Map<String, ?>> result = new LinkedHashMap<>();
					for (Context<Map<String, Object>> context : list) {
						result.put(channelName(context.name()), context.getData());
					}
					// The map is returned only after every subscription has closed; one failed
					// close fails the whole result.
					return CompletableFuture.allOf(
							list.stream()
									.map(AsynchronousCloseable::closeAsync)
									.toArray(CompletableFuture[]::new)
					)
							.thenApply(v -> result);
				});

	}


	public void start() {
		// Triggers the cached registration; start() returns without waiting for it.
		commandMethod.subscribe();
		log.debug("Channel contexts started.");
	}

	public void stop() {
		// Closes the cached registration. If registration was never triggered, this subscribe
		// registers first and then closes; failures are only logged.
		commandMethod
				.flatMap(r -> Mono.fromCompletionStage(r.closeAsync()))
				.subscribe(null, e -> log.debug("channel command method not unregistered", e));
		log.debug("Channel contexts stopped.");
	}

	/**
	 * args carry the command, an optional channel, and exactly one more entry naming the channel
	 * key. "join" needs a non-empty channel, "leave" switches to no channel, and any other command
	 * fails. Argument errors complete the future with a GlueException.
	 */
	private CompletionStage<?> handleChannelCommand(Map<String, Object> args, Instance caller) {

		CompletableFuture<Object> result = new CompletableFuture<>();
		try {

			String command = (String) args.getOrDefault("command", "");
			String channelName;
			if ("join".equals(command)) {
				channelName = Check.notEmpty((String) args.get("channel"), "channel");
			} else if ("leave".equals(command)) {
				channelName = null;
			} else {
				throw new IllegalArgumentException(String.format("unknown command '%s'", command));
			}

			ChannelKey channelKey = extractContextKey(args);
			Mono<?> context = changeChannelContext(channelKey, channelName);
			// On error the future fails first, so the complete(null) that doOnTerminate then runs
			// has no effect.
			context
					.doOnError(result::completeExceptionally)
					.doOnTerminate(() -> result.complete(null))
					.subscribe(null, e -> { }); // the failure goes to the caller through result

		} catch (Exception e) {
			result.completeExceptionally(new GlueException(e.getMessage(), e));
		}
		return result;
	}

	private ChannelKey extractContextKey(Map<String, Object> args) {

		// The copy keeps the caller's args intact. For example {command: join, channel: red,
		// windowId: 7} leaves {windowId: 7}, giving key windowId/7.
		Map<String, Object> result = new LinkedHashMap<>(args);
		result.remove("command");
		result.remove("channel");

		// No leftover entry, or several, makes the key ambiguous, so both are rejected.
		if (result.isEmpty() || result.size() > 1) {
			throw new IllegalArgumentException("cannot extract channel key from" + result);
		}
		Map.Entry<String, Object> entry = result.entrySet().iterator().next();
		return channelKey(entry.getKey(), String.valueOf(entry.getValue()));
	}

	@Override
	public <T> ChannelContext<T> create(@Nullable Window window, ReifiedType<T> type) {

		String initialChannel = null;
		ChannelKey channelKey;
		// Only internal windows supply a stored key, and only local ones an initial channel. Any
		// other window, null included, gets a random swId key and starts on no channel.
		if (window instanceof InternalWindow) {
			InternalWindowPeer peer = ((InternalWindow) window).peer();
			channelKey = peer.channelKey().orElseGet(() -> channelKey(UUID.randomUUID().toString()));
			if (peer instanceof LocalWindowPeer) {
				initialChannel = ((LocalWindowPeer) peer).localWindow().getInitialChannel();
			}
		} else {
			channelKey = channelKey(UUID.randomUUID().toString());
		}

		// setupChannel registers the Channel and starts the initial join now. setupMono is not
		// cached, so each subscribe, publish and changeChannel repeats the announce wait and
		// invocation.
		Mono<Channel> setupMono = setupChannel(channelKey, initialChannel);

		return new ChannelContext<T>() {
			@Override
			public CompletionStage<AsynchronousCloseable> subscribe(ChannelContextSubscriber<T> subscriber) {

				// On a local window the new channel is stored as its initial channel before the
				// subscriber hears of it; channel is null on leave.
				Consumer<String> listener = channel -> {
					if (window instanceof InternalWindow) {
						InternalWindowPeer peer = ((InternalWindow) window).peer();
						if (peer instanceof LocalWindowPeer) {
							((LocalWindowPeer) peer).localWindow().setInitialChannel(channel);
						}
					}
					subscriber.onChanged(channel);
				};

				Mono<AsynchronousCloseable> subscription = setupMono
						.map(channel -> {
							channel.addChannelListener(listener);
							// Only updates sent after this point arrive, since the Channel's
							// processor keeps no history.
							Disposable disposable = channel.<T>flux()
									.doOnNext(d -> subscriber.onUpdated(d.channel, d.meta, d.data))
									.subscribe();

							return new AsynchronousCloseable() {
								private final CompletableFuture<Void> onClose = new CompletableFuture<>();

								@Override
								public CompletionStage<Void> onClose() {
									return onClose;
								}

								@Override
								public CompletionStage<Void> closeAsync() {
									disposable.dispose();
									// Closing this subscription closes the whole Channel, which
									// leaves its context and removes it from the channels map.
									channel.close().toFuture().whenComplete((s, e) -> {
										if (e == null) {
											onClose.complete(null);
										} else {
											onClose.completeExceptionally(e);
										}
									});
									return onClose;
								}
							};
						});
				return subscription.toFuture();
			}

			@Override
			public CompletionStage<?> publish(Map<String, Object> update) {
				return setupMono
						.then(ChannelContexts.this.updateChannelData(channelKey, update))
						.toFuture();
			}

			@Override
			public CompletionStage<?> changeChannel(@Nullable String channel) {
				return setupMono
						.then(changeChannelContext(channelKey, channel))
						.toFuture();
			}

			@Override
			public Optional<String> channel() {
				// Reads the live map, so after the Channel closes this is empty and getData()
				// returns null.
				return Optional.ofNullable(channels.get(channelKey))
						.flatMap(Channel::name);
			}

			@Override
			public T getData() {
				return Optional.ofNullable(channels.get(channelKey))
						.flatMap(c -> Optional.ofNullable(c.<T>data()))
						.orElse(null);
			}
		};
	}

	/**
	 * The returned Mono waits for the command method, then for the announce method to appear, for
	 * at most 30 seconds. It invokes that method with the key's map and yields the Channel on
	 * success; otherwise it closes the Channel and fails.
	 */
	Mono<Channel> setupChannel(final ChannelKey channelKey, @Nullable String initialChannel) {

		Channel channel = addChannel(channelKey);
		// The initial join is not waited on, and its errors are not passed to the returned Mono.
		changeChannelContext(channelKey, initialChannel).subscribe();

		return commandMethod
				.then(
						Mono.<ServerMethod>create(sink -> interop.methods(new Interop.ServerMethodSubscriber() {
							@Override
							public void onAdded(ServerMethod method) {
								// The sink takes only the first matching method; later calls to
								// success are ignored.
								if (ANNOUNCE_METHOD_NAME.equals(method.getDefinition().getName())) {
									sink.success(method);
								}
							}
						}))
				)
				.timeout(Duration.ofSeconds(30))
				.flatMap(method -> Mono.fromCompletionStage(
						interop.invoke(
								Collections.singleton(method),
								channelKey.asMap(),
								InvocationOptions.builder().invocationTimeout(Duration.ofSeconds(5)).build(),
								ReifiedType.OBJECT_MAP)))
				.flatMap(r -> {
					if (r.getStatus().isSuccess()) {
						return Mono.just(channel);
					}
					return channel.close()
							.then(Mono.error(
									new GlueException(r.getStatus().message().orElse("announce failed"))));
				});
	}

	/**
	 * put replaces any Channel already under the key. Removal uses remove(key, value), so an older
	 * Channel's close cannot evict its replacement.
	 */
	private Channel addChannel(ChannelKey channelKey) {

		Channel channel = new Channel();
		channels.put(channelKey, channel);
		channel.onClose()
				.doOnTerminate(() -> channels.remove(channelKey, channel))
				.subscribe();
		return channel;
	}

	Mono<?> updateChannelData(ChannelKey channelKey, Map<String, Object> update) {

		Channel channel = channels.get(channelKey);
		if (channel != null) {
			Optional<String> channelName = channel.name();
			if (!channelName.isPresent()) {
				return Mono.error(() -> new GlueException("Not joined to any channel"));
			}
			Map<String, Object> pathUpdates = new HashMap<>();
			// Each top-level key becomes a path under data, so {price: 5} becomes {data.price: 5}
			// and other keys in data stay.
			update.forEach((k, v) -> pathUpdates.put("data." + k, v));
			return contextPeer
					.updatePaths(contextName(channelName.get()), EMPTY_CHANNEL_CONTEXT, pathUpdates)
					.onErrorResume(ContextPathsNotSupportedException.class, e ->
							contextPeer.update(contextName(channelName.get()), EMPTY_CHANNEL_CONTEXT, Collections.singletonMap("data", update))
					);
		} else {
			return Mono.error(() -> new IllegalArgumentException(String.format("unknown channel %s", channelKey)));
		}
	}


	public Mono<?> changeChannelContext(ChannelKey channelKey, @Nullable String channelName) {

		log.debug("Changing channel {} to {} context.", channelKey, channelName);
		Channel channel = channels.get(Check.notNull(channelKey, "channelKey"));
		if (channel == null) {
			return Mono.error(() -> new IllegalArgumentException(String.format("unknown channel %s", channelKey)));
		}

		String currentName = channel.name().orElse(null);
		// Covers joining the current channel again and leaving while on none: both return at once.
		if (Objects.equals(channelName, currentName)) {
			log.debug("Channel {} already on {}.", channelKey, channelName);
			return Mono.empty();
		}

		if (channelName == null) {
			return channel.changeContext(null);
		}

		// The name must already exist among the channel contexts; joining never creates a channel.
		List<String> channelNames = channelNames();
		if (channelNames.stream().noneMatch(channelName::equals)) {
			return Mono.error(() -> new GlueException(String.format("Channel with name: '%s' doesn't exists. Available channels: %s", channelName, channelNames)));
		}
		// The new context subscription goes to the Channel, which then drops the previous one.
		return contextPeer
				.subscribe(contextName(channelName), EMPTY_CHANNEL_CONTEXT)
				.flatMap(channel::changeContext);
	}



	public static String contextName(String channelName) {
		return CHANNEL_CONTEXT_PREFIX + channelName;
	}

	public static boolean isChannelContext(String contextName) {
		return contextName.startsWith(CHANNEL_CONTEXT_PREFIX);
	}

	/**
	 * Reverses contextName by stripping the prefix; names without the prefix are rejected.
	 */
	public static String channelName(String contextName) {
		if (!isChannelContext(contextName)) {
			throw new IllegalArgumentException("not a channel context name");
		}
		return contextName.substring(CHANNEL_CONTEXT_PREFIX.length());
	}

}
