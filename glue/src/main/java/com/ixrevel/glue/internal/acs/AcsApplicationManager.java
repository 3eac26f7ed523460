/*
 * Keeps a local mirror of application definitions and running instances by subscribing to the
 * T42.ACS.OnEvent interop stream, and serves start, registration and shutdown requests by invoking
 * ACS interop methods. When the gateway connection reports connected, it registers an OnShutdown
 * method and an AppFactory start method, then sets up the event stream. Each registration is torn
 * down when onClose completes. Event handling and most registration steps run on the context
 * scheduler, and State's plain maps and lists have no locking of their own. Child factory
 * registrations wait in State.pending until this process's own application shows up in the stream;
 * registerOwnInstanceIfNeeded then flushes them, registers this instance and completes
 * applicationReady.
 */
package com.ixrevel.glue.internal.acs;

import com.ixrevel.gateway.connection.GatewayConnection;
import com.ixrevel.gateway.connection.GatewayConnectionListener;
import com.ixrevel.glue.Glue;
import com.ixrevel.glue.core.AsynchronousCloseable;
import com.ixrevel.glue.core.GlueException;
import com.ixrevel.glue.core.ReifiedType;
import com.ixrevel.glue.core.interop.Instance;
import com.ixrevel.glue.core.interop.Interop;
import com.ixrevel.glue.core.interop.InvocationOptions;
import com.ixrevel.glue.core.interop.MethodDefinition;
import com.ixrevel.glue.core.interop.MethodRegistration;
import com.ixrevel.glue.core.interop.ServerMethod;
import com.ixrevel.glue.core.interop.discovery.Search;
import com.ixrevel.glue.core.interop.invoke.MethodInvocationResult;
import com.ixrevel.glue.core.interop.stream.receive.StreamData;
import com.ixrevel.glue.core.interop.stream.receive.StreamSubscriber;
import com.ixrevel.glue.desktop.applications.ApplicationConfiguration;
import com.ixrevel.glue.desktop.applications.ApplicationInstance;
import com.ixrevel.glue.desktop.applications.ApplicationInstanceHandler;
import com.ixrevel.glue.desktop.applications.ApplicationManager;
import com.ixrevel.glue.desktop.applications.ShutdownRequest;
import com.ixrevel.glue.desktop.applications.ShuttingDownHandler;
import com.ixrevel.glue.internal.InternalContext;
import com.ixrevel.glue.internal.Tick42Glue;
import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.CompletableFutures;
import com.ixrevel.glue.internal.core.Nullable;
import com.ixrevel.glue.internal.core.Optionals;
import com.ixrevel.glue.internal.core.Schedulers;
import com.ixrevel.glue.internal.env.ApplicationConfig;
import com.ixrevel.glue.internal.env.InstanceStartingContextRegistry;
import com.ixrevel.glue.internal.env.StartingContext;
import com.ixrevel.glue.internal.env.StartingOptions;
import com.ixrevel.glue.internal.env.StartingOptionsFactory;
import com.ixrevel.glue.internal.gateway.GatewayConnectionStateListener;
import com.ixrevel.sticky.config.Options;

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
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

/**
 * Implements both the public application manager and an asynchronous closeable; closing completes
 * onClose, which the registrations made here listen on to tear themselves down.
 */
public class AcsApplicationManager implements ApplicationManager, AsynchronousCloseable {
	private static final Logger log = LoggerFactory.getLogger(AcsApplicationManager.class);
	private final Interop interop;
	private final Scheduler scheduler;
	private final Entitlements entitlements;

	/**
	 * Mutable bookkeeping shared by the stream handler and the registration methods.
	 */
	private final State state;
	/**
	 * Completed by closeAsync. Interop method registrations, the event subscription and child
	 * factory handles hang their cleanup on it, and it is also passed to Entitlements.
	 */
	private final CompletableFuture<Void> onClose = new CompletableFuture<>();
	private final InternalContext context;
	private final GatewayConnectionListener connectionListener;
	/**
	 * Set once the OnEvent stream is subscribed; while it is non-null, setupDataStream does not
	 * subscribe again on later connections.
	 */
	private @Nullable AsynchronousCloseable onEventSubscription;

	public AcsApplicationManager(Glue glue, InternalContext context, InstanceStartingContextRegistry registry) {
		// The callback runs when the connection reports connected. It registers both interop
		// methods and arranges for each registration to be closed once onClose completes.
		this.connectionListener = GatewayConnectionStateListener.connected(() -> {
			registerOnShutdownListener(glue).thenAccept(registration -> {
				this.onClose.whenComplete((v, e) -> registration.closeAsync());
			});

			registerAppFactory(glue, context.getConnection()).thenAccept(registration -> {
				this.onClose.whenComplete((v, e) -> registration.closeAsync());
			});

			setupDataStream();
		});

		// The listener lambda reads these fields only when it is invoked, so assigning them after
		// building it works as long as the listener is added last.
		this.context = context;
		this.interop = glue.interop();
		this.scheduler = context.getScheduler();
		this.entitlements = new Entitlements(interop, context.getScheduler(), context.getConnection(), onClose);
		this.state = new State(registry);

		// Added after every field is assigned, because the callback uses interop, scheduler and
		// state.
		context.getConnection().addListener(this.connectionListener);
	}

	@Override
	public CompletionStage<Void> onClose() {
		return onClose;
	}

	@Override
	public CompletionStage<Void> closeAsync() {
		// Removing the listener first stops registrations on later connections; completing onClose
		// then runs every cleanup hooked on it. A repeated call finds the future already complete
		// and changes nothing.
		context.getConnection().removeListener(this.connectionListener);
		onClose.complete(null);
		return onClose;
	}

	@Override
	public Map<String, ApplicationConfiguration> applications() {
		// A read-only view over the live map, not a snapshot, so callers see later updates made by
		// the event stream.
		return Collections.unmodifiableMap(state.applications);
	}

	@Override
	public Collection<ApplicationInstance> instances() {
		// Copies the instances into a new list at call time, unlike applications(), so later
		// events do not change the returned collection.
		return Collections.unmodifiableList(applicationInstances().collect(Collectors.toList()));
	}

	private Stream<ApplicationInstance> applicationInstances() {
		// Flattens the per-application maps, keyed by application name and then instance id, into
		// one stream; pending entries are included.
		return state.instances.values().stream().flatMap(val -> val.values().stream());
	}

	@Override
	public Optional<ApplicationInstance> myInstance() {
		Instance instance = interop.instance();
		// Matches on equality with this process's interop Instance. Entries without a server map
		// to null, and interop.instance() is the receiver of equals.
		return applicationInstances().filter(ai -> instance.equals(ai.getInstance().orElse(null))).findAny();
	}

	@Override
	public CompletionStage<ApplicationInstance> start(
		String applicationName,
		Map<String, Object> context,
		Map<String, Object> options) {

		Map<String, Object> args = new HashMap<>();
		args.put("Name", Check.notEmpty(applicationName, "applicationName"));
		args.put("Context", context);
		args.put("Options", options);

		//@formatter:off
		return Mono
			.fromCompletionStage(
				Search.method(ReifiedType.OBJECT_MAP)
					.name("T42.ACS.StartApplication")
					.in(interop, Schedulers.scheduler(scheduler), Duration.ofSeconds(10))
					.invoke(args, InvocationOptions.builder()
						.invocationTimeout(Duration.ofSeconds(30)).build()
					))
			.publishOn(scheduler)
			.flatMap(result -> {
				// Search waits up to 10 seconds for a server offering the method, and the call may
				// take 30 seconds. The result is handled on the scheduler so that reading state
				// does not interleave with stream events. A non-success status becomes a
				// GlueException carrying the status message, or empty brackets when there is none.
				if (!result.getStatus().isSuccess()) {
					String message = String.format("Failed to start '%s' application. (%s)", applicationName, result.getStatus().message().orElse(""));
					return Mono.error(new GlueException(message));
				}

				// A successful reply without an Id gives an empty Mono, which toFuture completes
				// with null.
				String id = result.getReturned().map(r -> (String) r.get("Id")).orElse(null);

				// If the stream already reported this id, the tracked object is returned.
				// Otherwise a detached AcsApplicationInstance with no server is built and not
				// stored, so a later started event creates a separate entry for the id.
				if (id != null) {
					ApplicationInstance instance;
					if (state.instances.containsKey(applicationName)
						&& state.instances.get(applicationName).containsKey(id)
					) {
						instance = state.instances.get(applicationName).get(id);
					} else {
						String name = (String) result.getReturned().get().get("Name");
						instance = new AcsApplicationInstance(interop, id, name, state.applications.get(applicationName), null);
					}
					return Mono.just(instance);
				} else {
					return Mono.empty();
				}
			}).toFuture();
		//@formatter:on
	}

	/**
	 * Registers the method the platform calls to ask this process to host a child instance. Only
	 * the command start is served; any other command fails the call. A known application gets a
	 * PendingInstance plus a RegisterInstance call before the reply status pending is sent. An
	 * application without a handler gets the reply status failed rather than a failed call.
	 */
	private CompletionStage<MethodRegistration> registerAppFactory(Glue host, GatewayConnection connection) {
		//@formatter:off
		return interop.registerAsync(
			MethodDefinition.builder("T42.AppFactory.StartApplication")
				.withAccepts("String command, String application, Composite? state")
				.withReturns("String status, String message")
				.build(),
			(arg, caller) -> {
				Map startArgs = (Map) arg;
				String command = (String) startArgs.get("command");

				if (!"start".equals(command)) {
					return CompletableFutures.<Map<String, Object>>failedFuture(new GlueException("unexpected command " + command));
				}

				String application = (String) startArgs.get("application");
				// Options and context are both parsed from the same state argument. The instance
				// id from the options is only logged here; prepareAndRegister takes its id from
				// the context.
				StartingOptions startingOptions = StartingOptionsFactory.parseOptions(startArgs.get("state"));
				String instanceId = startingOptions.getInstanceId();
				log.info("Starting application {} with instance id {} ", application, instanceId);
				StartingContext startingContext = StartingOptionsFactory.parseContext(startArgs.get("state"));

				// Using scheduler::schedule as the executor moves the factories lookup onto the
				// scheduler.
				return CompletableFuture.supplyAsync(() -> state.factories.get(application), scheduler::schedule)
					.thenCompose(handler -> {
						if (handler != null) {
							return prepareAndRegister(startingContext, handler).thenApply((id) -> {
								Map<String, Object> result = new LinkedHashMap<>();
								result.put("status", "pending");
								result.put("message", "child app instance created.");
								return result;
							});
						} else {
							Map<String, Object> result = new LinkedHashMap<>();
							result.put("status", "failed");
							result.put("message", "No handler registered for " + application);
							return CompletableFutures.completedFuture(result);
						}
					});
			});
		//@formatter:on
	}

	/**
	 * Records the starting context under the instance id, puts a PendingInstance in the instance
	 * map, and asks ACS to register an instance with that id as correlation id. The handler is
	 * called only when the stream later reports a start whose server equals this process's interop
	 * instance. The returned stage yields the ACS instance id, which the callers here do not use.
	 */
	private CompletionStage<String> prepareAndRegister(StartingContext startingContext, ApplicationInstanceHandler handler) {
		String instanceId = startingContext.getOptions().getId();
		String application = startingContext.getAppConfig().getName();

		state.registry.addStartingContext(instanceId, startingContext);

		// Creates the inner map on first use; compute keeps an existing map unchanged.
		state.instances.compute(application, (key, map) -> Optional.ofNullable(map).orElseGet(HashMap::new));
		// Any existing entry for the id, pending or started, is replaced by a fresh
		// PendingInstance.
		state.instances.get(application).compute(instanceId, (id, existing) -> {

			// Records this process's own interop instance, because the child is hosted here and
			// handleApplicationStarted resolves the pending entry by matching on it.
			PendingInstance instance = new PendingInstance(application, id, interop.instance());
			instance.onStart().thenAccept(handler::onInstanceStarted);
			return instance;
		});

		return registerDynamicInstance(application, instanceId);
	}

	/**
	 * Replies shutdown true only when the context's custom shutdown listener ran without throwing.
	 * It replies false when no listener is set, when the listener throws, or when windowId names
	 * another instance.
	 */
	private CompletionStage<MethodRegistration> registerOnShutdownListener(Glue glue) {
		//@formatter:off
		return interop.<Map<String, String>, Map<String, Boolean>>register(MethodDefinition.builder("T42.ACS.OnShutdown")
				.withAccepts("string? windowId")
				.withReturns("bool shutdown")
				.build(),
			(arg, caller) -> {
				boolean result = false;
				log.info("Shutdown requested from: {} with args {}", caller, arg);
				String instance = arg.get("windowId");

				// An absent or empty windowId targets this process; otherwise it must equal the
				// instance property of this interop instance.
				if (Check.isEmpty(instance) || Objects.equals(instance, glue.interop().instance().get("instance"))) {
					Consumer<Glue> shutDownRequestListener = this.context.getShutdownRequestListener();
					if (shutDownRequestListener != null) {
						try {
							log.info("Invoking custom shutdown handler for application: '{}'.", this.context.getApplication());
							shutDownRequestListener.accept(glue);
							result = true;
							log.info("Invoking custom shutdown handler for application '{}' is done with result {}.", this.context.getApplication(), result);
						} catch (Exception e) {
							log.error("Error calling custom shutdown handler for application '{}'.", this.context.getApplication(), e);
						}
					}
				}

				return Collections.singletonMap("shutdown", result);
			});
		//@formatter:on
	}

	/**
	 * The own-application flag is reset on every call, so after a reconnect the next
	 * ApplicationAdded for this application counts as new and triggers own-instance registration
	 * again. The stream itself is opened only while no subscription is held.
	 */
	private void setupDataStream() {
		state.ownApplicationAdded = false;

		if (onEventSubscription != null) {
			return;
		}

		interop.<Map<String, Object>> stream(
			"T42.ACS.OnEvent",
			Collections.emptyMap()
		).thenAccept(stream -> {
			onEventSubscription = stream.subscribe(new StreamSubscriber<Map<String, Object>>() {
				@Override
				public void onData(ServerMethod method, StreamData<Map<String, Object>> streamData) {
					// Each batch is handled on the scheduler, which orders it with the other state
					// changes.
					scheduler.schedule(() -> {
						// Captured before processing so the check below can tell whether this
						// batch is the one in which the own application first appeared.
						boolean wasOwnApplicationAdded = state.ownApplicationAdded;

						Map<String, Object> events = streamData.getData();

						// remove both reads the flag and drops it, and configuration is dropped
						// too, so the loop below sees only event lists. This changes the stream's
						// data map in place.
						boolean isSnapshot = Boolean.TRUE.equals(events.remove("isSnapshot"));
						events.remove("configuration");

						// ApplicationAdded is processed first so that instance events in the same
						// batch find their configuration in state.applications. Removing the key
						// afterwards keeps the loop from processing it twice.
						if (events.containsKey(OnEvent.APPLICATION_ADDED.toString())) {
							processData(events, OnEvent.APPLICATION_ADDED.toString());
							events.remove(OnEvent.APPLICATION_ADDED.toString());
						}

						events.keySet().forEach(key -> processData(events, key));

						// Runs on a snapshot, on a private message, or when this batch added the
						// own application. Example: batch one has no own app and the flag stays
						// false; batch two adds it, so the flag goes from false to true and
						// registration runs; batch three sees true before and after, so it does
						// not run.
						if (isSnapshot || streamData.isPrivate() || (state.ownApplicationAdded && !wasOwnApplicationAdded)) {
							registerOwnInstanceIfNeeded();
						}
					});
				}
			});

			// Closes the event subscription together with the manager.
			onClose.whenComplete((r, x) -> {
				AsynchronousCloseable subscription = onEventSubscription;
				if (subscription != null) {
					onEventSubscription.closeAsync();
				}
			});
		});
	}

	/**
	 * Adds the listener on the scheduler and replays each event already recorded, so a late
	 * subscriber still sees earlier starts. The returned handle removes the listener on the
	 * scheduler and completes its close future only after the removal.
	 */
	public AsynchronousCloseable onGlueStarted(GlueApplicationStartedEvent.Listener subscriber) {
		scheduler.schedule(() -> {
			state.listeners.add(subscriber);
			for (GlueApplicationStartedEvent event : state.events) {
				subscriber.onGlueEvent(event);
			}
		});

		return new AsynchronousCloseable() {
			private final CompletableFuture<Void> closeFuture = new CompletableFuture<Void>();

			@Override
			public CompletionStage<Void> onClose() {
				return closeFuture;
			}

			@Override
			public CompletionStage<Void> closeAsync() {
				scheduler.schedule(() -> {
					state.listeners.remove(subscriber);
					closeFuture.complete(null);
				});
				return closeFuture;
			}
		};
	}

	/**
	 * The value under eventName is cast to a list of maps. An exception from OnEvent.fromString or
	 * from a handler is logged with the whole batch and swallowed, so the remaining keys in the
	 * batch are still processed.
	 */
	private void processData(Map<String, Object> data, String eventName) {
		List<Map<String, Object>> apps = (List<Map<String, Object>>) data.get(eventName);
		if (log.isDebugEnabled()) {
			apps.forEach(app -> log.debug("\tProcessing {} for {}", eventName, app));
		}

		try {
			OnEvent key = OnEvent.fromString(eventName);
			processDataCore(apps, key);
		} catch (Exception ex) {
			log.error("Error processing event {} with data: {}", eventName, data, ex);
		}
	}

	private void processDataCore(List<Map<String, Object>> apps, OnEvent key) {
		// Each event kind maps to one handler applied to every entry of its list; AGM server ready
		// reuses the started logic.
		switch (key) {
			case APPLICATION_ADDED:
				apps.forEach(this::handleApplicationAdded);
				break;
			case APPLICATION_REMOVED:
				apps.forEach(this::handleApplicationRemoved);
				break;
			case APPLICATION_CHANGED:
				apps.forEach(this::handleApplicationChanged);
				break;
			case APPLICATION_STARTED:
				apps.forEach(this::handleApplicationStarted);
				break;
			case APPLICATION_AGM_SERVER_READY:
				apps.forEach(this::handleAgmServerReady);
				break;
			case APPLICATION_STOPPED:
				apps.forEach(this::handleApplicationStopped);
				break;
		}
	}

	/**
	 * Marks the own application as seen and stores the raw map as its configuration; a second add
	 * for the same name replaces the earlier definition.
	 */
	private void handleApplicationAdded(Map<String, Object> app) {
		String name = (String) app.get("Name");
		if (context.getApplication().equals(name)) {
			state.ownApplicationAdded = true;
		}

		state.applications.put(name, new DynamicApplicationDefinition(app));
	}

	private void handleApplicationRemoved(Map<String, Object> app) {
		String name = (String) app.get("Name");
		state.applications.remove(name);
		// Removing an application also drops all of its instances. Started AcsApplicationInstance
		// entries are failed with a GlueException; entries of any other type are dropped without
		// being notified.
		Optional.ofNullable(state.instances.remove(name)).ifPresent(instances -> instances
			.forEach((id, instance) -> {
				Throwable ex = new GlueException("application " + name + " removed.");
				if (instance instanceof AcsApplicationInstance) {
					((AcsApplicationInstance) instance).failed(ex);
				}
			}));
	}

	/**
	 * Replaces the whole definition just as an add does, but never sets the own-application flag.
	 */
	private void handleApplicationChanged(Map<String, Object> app) {
		String name = (String) app.get("Name");
		state.applications.put(name, new DynamicApplicationDefinition(app));
	}

	private void handleApplicationStarted(Map<String, Object> instanceProps) {
		String name = (String) instanceProps.get("Name");
		String id = (String) instanceProps.get("Id");

		// Both started and AGM-server-ready events land here, so the same id can arrive more than
		// once. The first event creates the instance, and later ones update its server.
		state.instances.compute(name, (key, map) -> Optional.ofNullable(map).orElseGet(HashMap::new));
		state.instances.get(name).compute(id, (key, existing) -> {
			Map<String, Object> configuration = state.applications.get(name);
			Instance agmInstance = getAgmInstance(instanceProps);

			AcsApplicationInstance instance;
			if (existing instanceof AcsApplicationInstance) {
				instance = (AcsApplicationInstance) existing;
				// ready is called again only when the reported server differs, so repeated events
				// for the same server do not signal twice.
				if (!Objects.equals(existing.getInstance().orElse(null), agmInstance)) {
					instance.ready(agmInstance);
				}
			} else {
				instance = new AcsApplicationInstance(interop, id, name, configuration, agmInstance);
				// A new instance announced with its server is ready at once.
				if (agmInstance != null) {
					instance.ready(agmInstance);
				}
			}

			// A pending entry from prepareAndRegister is resolved only when the reported server
			// equals the one recorded there; a null server never matches. Either way, the new
			// AcsApplicationInstance replaces the pending entry in the map.
			if (existing instanceof PendingInstance) {
				PendingInstance pending = (PendingInstance) existing;
				if (pending.instance().equals(agmInstance)) {
					pending.onStart().complete(instance);
				}
			}

			return instance;
		});
	}

	private void handleAgmServerReady(Map<String, Object> instanceProps) {
		handleApplicationStarted(instanceProps);
	}

	/**
	 * Only the first entry of AgmServers is used. An empty list or a null first entry gives null,
	 * meaning the instance has no server yet.
	 */
	private @Nullable Instance getAgmInstance(Map<String, Object> instanceProps) {
		List<Map<String, Object>> servers = (List<Map<String, Object>>) instanceProps.get("AgmServers");
		if (!servers.isEmpty()) {
			Map<String, Object> server = servers.get(0);

			if (server != null) {
				return parseInstance(server);
			}
		}

		return null;
	}

	/**
	 * Starts the builder from peerId, then copies every map entry in through builder.with. Any
	 * failure is logged at debug and yields null, which callers treat as no server.
	 */
	static @Nullable Instance parseInstance(Map<String, Object> map) {
		try {
			Instance.Builder builder = new Instance.Builder((String) map.get("peerId")) {};
			map.forEach(builder::with);
			Instance result = builder.build();
			log.debug("Parsed instance {}", result);

			return result;
		} catch (Exception ex) {
			log.debug("Failed to parse instance from {}", map, ex);
			return null;
		}
	}

	/**
	 * Removes the id only when its application is known. The starting context is dropped from the
	 * registry only when the removed entry was a started AcsApplicationInstance.
	 */
	private void handleApplicationStopped(Map<String, Object> instanceProps) {
		String name = (String) instanceProps.get("Name");
		String id = (String) instanceProps.get("Id");

		if (state.instances.containsKey(name)) {
			ApplicationInstance stopped = state.instances.get(name).remove(id);
			if (stopped instanceof AcsApplicationInstance) {
				((AcsApplicationInstance) stopped).stopped();
				state.registry.removeStartingContext(id);
			}
		}
	}

	/**
	 * With an instance id in the context, no dynamic application is registered: pending child
	 * factories are flushed, an instance is registered, and applicationReady completes whether
	 * that succeeds or fails. Without one, the process first registers itself as a dynamic exe or
	 * citrix application, then flushes factories and registers its instance. In that path
	 * applicationReady completes exceptionally if any step fails.
	 */
	private void registerOwnInstanceIfNeeded() {
		String application = context.getApplication();
		//@formatter:off
		Optionals.ifPresentOrElse(context.getInstanceId(),
			instanceId -> {
				log.debug("Will not auto-register application '{}'", application);
				scheduler.schedule(() -> {
					registerPendingChildFactories();
					// whenComplete ignores the error, so ready() resolves even when instance
					// registration fails.
					registerDynamicInstance(application, null).whenComplete((result, ex) -> {
						context.applicationReady().complete(null);
					});
				});
			},
			() -> {
				log.info("Will auto-register own application '{}'.", application);
				scheduler.schedule(() -> {
					String type = context.isCitrix() ? "citrix" : "exe";
					Consumer<DynamicApplicationDefinition> configurer =
						config -> {
							if ("exe".equals(type)) {
								// Only exe applications get a path, the working directory of this
								// JVM; both types use AGM tracking.
								config.withDetail("path", System.getProperty("user.dir"));
							}
							config.withDetail("trackingType", "AGM");
						};

					registerDynamicApplication(type, application, configurer)
						.thenCompose(r -> {
							// r is null when registerDynamicApplication skipped the call because
							// the name was already in state.applications.
							if (r != null) {
								log.info("Own application '{}' registered with {}", application, r.getMethod().getInstance());
							}

							registerPendingChildFactories();

							return registerDynamicInstance(application, null);
						})
						.whenComplete((instanceId, ex) -> {
							if (ex != null) {
								context.applicationReady().completeExceptionally(ex);
							} else {
								log.info("Own application '{}' instance registered with id '{}'", application, instanceId);
								context.applicationReady().complete(null);
							}
						});
				});
			});
		//@formatter:on
	}

	/**
	 * Replays each child factory registration queued by registerInstanceHandler before the own
	 * application was known, then empties the queue. Each queued future is completed by
	 * doRegisterChildFactory.
	 */
	private void registerPendingChildFactories() {
		state.pending.forEach((applicationName, registration) -> {
			log.debug("Processing pending child factory for {}", applicationName);
			doRegisterChildFactory(
				applicationName,
				registration.configurer,
				registration.factory,
				registration.future);
		});

		state.pending.clear();
	}

	/**
	 * correlationId is sent only when given. The returned stage yields the instanceId from the
	 * reply, or null when the reply has none. A failed status is only logged and does not make the
	 * stage fail.
	 */
	private CompletionStage<String> registerDynamicInstance(String application, @Nullable String correlationId) {
		Map<String, Object> arg = new LinkedHashMap<>();

		arg.put("appName", application);
		Optional.ofNullable(correlationId).ifPresent((id) -> arg.put("correlationId", id));

		log.debug("Registering application instance {}", arg);

		return interop.invoke("T42.ACS.RegisterInstance", arg)
			.thenApply(
				result -> {
					String instanceId = (String) result.getReturned().<Map<String, Object>> orElseGet(Collections::emptyMap).get("instanceId");

					if (result.getStatus().isSuccess()) {
						log.info("Successfully registered application {} instance {}", application, instanceId);
					} else {
						String error = result.getStatus().message().orElseGet(() -> String.valueOf(result.getStatus().code()));
						log.error("Failed to register application {} instance ({}).", application, error);
					}

					return instanceId;
				});
	}

	/**
	 * Yields null without any call when the name is already in state.applications. Otherwise it
	 * builds a definition with type, name, an empty details map, this interop instance as owner
	 * and exclusion from layouts; exe and citrix types are also hidden. The configurer runs last,
	 * so it can override any of these fields.
	 */
	private CompletionStage<MethodInvocationResult<Map<String, Object>>> registerDynamicApplication(
		String type,
		String name,
		Consumer<DynamicApplicationDefinition> configurer) {

		if (state.applications.containsKey(name)) {
			log.debug("Application {} already registered. Skipping dynamic registration.", name);
			return CompletableFuture.completedFuture(null);
		}

		DynamicApplicationDefinition def = new DynamicApplicationDefinition();

		//@formatter:off
		def.put("type", type);
		def.put("name", name);
		def.put("details", new LinkedHashMap<String, Object>());
		// unregisterDynamicApplication compares this owner value before unregistering.
		def.put("customProperties", Collections.singletonMap("owner", interop.instance().get("instance")));
		def.put("ignoreFromLayouts", true);

		if ("exe".equals(type) || "citrix".equals(type)) {
			def.put("hidden", true);
		}

		configurer.accept(def);
		//@formatter:on

		log.info("Registering dynamic application {} of type {} using {}", name, type, def);

		return interop.invoke("T42.ACS.RegisterApplication", Collections.singletonMap("appDefinition", def));
	}

	/**
	 * Unregisters only when the stored definition's UserProperties owner equals this interop
	 * instance. A missing configuration, missing properties, a missing owner or another owner all
	 * yield a completed null stage.
	 */
	private CompletionStage<?> unregisterDynamicApplication(String name) {
		//@formatter:off
		return Optional.ofNullable(state.applications.get(name))
			.map(config -> (Map) config.get("UserProperties"))
			.map(customProperties -> customProperties.get("owner"))
			.filter(owner -> Objects.equals(owner, interop.instance().get("instance")))
			.map(owner -> {
				log.info("Unregister own dynamic application {}", name);
				return interop.invoke("T42.ACS.UnregisterApplication", Collections.singletonMap("appName", name));
			})
			.orElseGet(() -> CompletableFuture.completedFuture(null));
		//@formatter:on
	}

	/**
	 * Queues the registration in state.pending until the own application appears in
	 * state.applications; otherwise it registers at once. The returned future completes when
	 * doRegisterChildFactory finishes.
	 */
	@Override
	public CompletionStage<AsynchronousCloseable> registerInstanceHandler(
		String applicationName,
		@Nullable Consumer<ApplicationConfiguration.Builder> configurer,
		ApplicationInstanceHandler handler) {

		Check.notNull(applicationName, "applicationName");
		Check.notNull(handler, "factory");

		CompletableFuture<AsynchronousCloseable> future = new CompletableFuture<>();
		scheduler.schedule(() -> {
			if (!state.applications.containsKey(context.getApplication())) {
				state.pending.put(applicationName, new PendingFactoryRegistration(configurer, handler, future));
			} else {
				doRegisterChildFactory(applicationName, configurer, handler, future);
			}

		});

		return future;
	}

	/**
	 * Registers applicationName as a childWindow application owned by this one. It then builds a
	 * starting context with an empty config and default options, and goes through
	 * prepareAndRegister with future::complete as the handler. The future therefore completes when
	 * the stream reports the instance started on this process, or exceptionally when a
	 * registration step fails.
	 */
	@Override
	public CompletionStage<ApplicationInstance> registerInstance(
		String applicationName,
		Map<String, Object> context,
		@Nullable Consumer<ApplicationConfiguration.Builder> configurer) {

		Check.notNull(applicationName, "applicationName");

		CompletableFuture<ApplicationInstance> future = new CompletableFuture<>();
		scheduler.schedule(() -> {
			registerDynamicApplication(
				"childWindow",
				applicationName,
				config -> {
					config.withDetail("owner", this.context.getApplication());
					if (configurer != null) {
						configurer.accept(config);
					}
				})
				.thenCompose(r -> {
					//@formatter:off
					ApplicationConfig appConfig = new ApplicationConfig(applicationName, Collections.<String, Object>emptyMap());
					Options options = Options.builder().build();
					// The parameter named context shadows the field, so this.context is needed for
					// the connection URI.
					StartingContext startingContext = new StartingContext(appConfig, options, context, this.context.getConnection().getConnectionUri(), null);
					return prepareAndRegister(startingContext, future::complete);
					//@formatter:on
				})
				.whenComplete((r, x) -> {
					if (x != null) {
						future.completeExceptionally(x);
					}
				});
		});
		return future;
	}

	/**
	 * putIfAbsent allows one factory per application name and fails the future on a duplicate. On
	 * success the future receives a handle whose close removes this exact factory, unregisters the
	 * dynamic application when this process owns it, and completes the handle's own close future
	 * with the outcome. The handle is also closed when the manager closes.
	 */
	private void doRegisterChildFactory(
		String applicationName,
		@Nullable Consumer<ApplicationConfiguration.Builder> configurer,
		ApplicationInstanceHandler factory,
		CompletableFuture<AsynchronousCloseable> future) {

		if (state.factories.putIfAbsent(applicationName, factory) != null) {
			future.completeExceptionally(new GlueException("factory already registered for " + applicationName));
		} else {
			registerDynamicApplication(
				"childWindow",
				applicationName,
				config -> {
					config.withDetail("owner", this.context.getApplication());
					if (configurer != null) {
						configurer.accept(config);
					}
				})
				.whenComplete((r, x) -> {
					if (x != null) {
						future.completeExceptionally(x);
					} else {
						AsynchronousCloseable result = new AsynchronousCloseable() {
							final CompletableFuture<Void> onClose = new CompletableFuture<Void>();

							@Override
							public CompletionStage<Void> onClose() {
								return onClose;
							}

							@Override
							public CompletionStage<Void> closeAsync() {
								scheduler.schedule(() -> {
									// The two-argument remove deletes the entry only while it
									// still maps to this factory.
									state.factories.remove(applicationName, factory);
									unregisterDynamicApplication(applicationName).whenComplete((r, x) -> {
										if (x != null) {
											onClose.completeExceptionally(x);
										} else {
											onClose.complete(null);
										}
									});
								});
								return onClose;
							}
						};

						this.onClose.thenRun(result::closeAsync);
						future.complete(result);
					}
				});
		}
	}

	@Override
	public CompletionStage<AsynchronousCloseable> registerShuttingDownHandler(ShuttingDownHandler handler) {
		// Shutdown handlers are kept by Entitlements, not in state.
		return entitlements.addHandler(handler);
	}

	@Override
	public CompletionStage<Boolean> shutdown(ShutdownRequest request) {
		// The request flags are copied into exit options; restart and exit are both delegated to
		// Entitlements.
		ExitOpts opts = new ExitOpts();
		opts.setAutoSave(request.isAutoSave());
		opts.setShowDialog(request.isShowDialog());

		return request.isRestart() ? entitlements.restart(opts) : entitlements.exit(opts);
	}

	@Override
	public CompletionStage<ApplicationManager> ready() {
		// Resolves once registerOwnInstanceIfNeeded has completed applicationReady, and yields
		// this manager.
		return context.applicationReady().thenApply(ignore -> this);
	}

	/**
	 * Builds a reply map in the status and message shape the AppFactory method returns, with
	 * status failed and the exception's message.
	 */
	private static Map failedResult(Throwable ex) {
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("status", "failed");
		result.put("message", ex.getMessage());
		return result;
	}

	/**
	 * Builds a status ok reply whose message is the id followed by initialized.
	 */
	private static Map okResult(String id) {
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("status", "ok");
		result.put("message", id + " initialized");
		return result;
	}

	/**
	 * Records the event for replay by onGlueStarted and notifies the current listeners
	 * synchronously on the calling thread. When that Glue closes, the event is removed on the
	 * scheduler. Finally it registers the instance with instanceId as correlation id.
	 */
	private CompletionStage handleGlueStarted(String application, Glue host, String instanceId, Tick42Glue glue) {
		log.info("Started glue for {}", application);

		GlueApplicationStartedEvent event = new GlueApplicationStartedEvent(host, glue);
		state.events.add(event);

		for (GlueApplicationStartedEvent.Listener listener : state.listeners) {
			listener.onGlueEvent(event);
		}

		glue.onClose().whenCompleteAsync((x, ex) -> {
			log.info("Stopped glue for {}", application);
			state.events.remove(event);
		}, scheduler::schedule);

		return registerDynamicInstance(application, instanceId);
	}

	/**
	 * Instances are keyed by application name and then instance id. A value is a PendingInstance
	 * until the stream reports a start, and an AcsApplicationInstance after that.
	 */
	private final static class State {
		private boolean ownApplicationAdded = false;
		private final Map<String, Map<String, ApplicationInstance>> instances = new HashMap<>();
		private final Map<String, ApplicationConfiguration> applications = new HashMap<>();
		private final List<GlueApplicationStartedEvent> events = new ArrayList<>();
		private final List<GlueApplicationStartedEvent.Listener> listeners = new ArrayList<>();
		private final Map<String, ApplicationInstanceHandler> factories = new HashMap<>();
		private final InstanceStartingContextRegistry registry;
		private final Map<String, PendingFactoryRegistration> pending = new HashMap<>();
		private final List<ShuttingDownHandler> handlers = new ArrayList<>();

		State(InstanceStartingContextRegistry registry) {
			this.registry = registry;
		}
	}

	/**
	 * Serves both as stored configuration, built from stream maps with capitalized keys, and as
	 * the builder for outgoing definitions with lower-case keys; getName therefore tries Name and
	 * then name.
	 */
	static final class DynamicApplicationDefinition extends LinkedHashMap<String, Object> implements ApplicationConfiguration, ApplicationConfiguration.Builder {
		DynamicApplicationDefinition() {}

		DynamicApplicationDefinition(Map<String, Object> map) {
			super(map);
		}

		@Override
		public String getName() {
			return Optional.ofNullable((String) this.get("Name")).orElseGet(() -> (String) this.get("name"));
		}

		@Override
		@SuppressWarnings("unchecked")
		public <T> T get(String name) {
			// The unchecked cast lets callers choose the result type; a wrong type fails at the
			// caller's assignment, not here.
			return (T) super.get(name);
		}

		@Override
		public <T> Builder with(String name, T value) {
			this.put(name, value);
			return this;
		}

		<T> DynamicApplicationDefinition withDetail(String key, T value) {
			// Creates the details map on first use, so repeated withDetail calls add to the same
			// map.
			Map<String, Object> details = (Map<String, Object>) computeIfAbsent("details", k -> new LinkedHashMap<String, Object>());
			details.put(key, value);
			return this;
		}
	}

	/**
	 * Holds the arguments of a registerInstanceHandler call until registerPendingChildFactories
	 * replays them. configurer may be null; factory and future go through Check.notNull.
	 */
	private static final class PendingFactoryRegistration {
		private final CompletableFuture<AsynchronousCloseable> future;
		private final ApplicationInstanceHandler factory;
		private final @Nullable Consumer<ApplicationConfiguration.Builder> configurer;

		public PendingFactoryRegistration(
			Consumer<ApplicationConfiguration.Builder> configurer,
			ApplicationInstanceHandler factory,
			CompletableFuture<AsynchronousCloseable> future) {

			this.configurer = configurer;
			this.factory = Check.notNull(factory, "factory");
			this.future = Check.notNull(future, "future");
		}
	}
}
