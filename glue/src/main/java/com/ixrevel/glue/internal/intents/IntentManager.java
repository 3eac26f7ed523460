/*
 * Exposes intents over the interop layer: a listener is registered as an interop method whose name
 * is the intent name behind a fixed prefix, with its flags in the method metadata. Discovery
 * merges two sources into one map keyed by intent name: intents declared by applications, which
 * come from the application-list method, and intent methods currently registered by running
 * instances. Raising an intent looks up that map, picks one handler either directly or through the
 * resolver, starts a new application instance when the handler is an application, and then invokes
 * the prefixed method on the chosen instance.
 */
package com.ixrevel.glue.internal.intents;

import com.ixrevel.glue.core.GlueException;
import com.ixrevel.glue.core.ReifiedType;
import com.ixrevel.glue.core.interop.Instance;
import com.ixrevel.glue.core.interop.Interop;
import com.ixrevel.glue.core.interop.InvocationOptions;
import com.ixrevel.glue.core.interop.MethodDefinition;
import com.ixrevel.glue.core.interop.discovery.Search;
import com.ixrevel.glue.core.interop.invoke.MethodInvocationResponse;
import com.ixrevel.glue.core.interop.invoke.MethodInvocationResult;
import com.ixrevel.glue.desktop.applications.ApplicationInstance;
import com.ixrevel.glue.desktop.applications.ApplicationManager;
import com.ixrevel.glue.desktop.intents.HandlerFilter;
import com.ixrevel.glue.desktop.intents.Intent;
import com.ixrevel.glue.desktop.intents.IntentContext;
import com.ixrevel.glue.desktop.intents.IntentContextHandler;
import com.ixrevel.glue.desktop.intents.IntentException;
import com.ixrevel.glue.desktop.intents.IntentHandler;
import com.ixrevel.glue.desktop.intents.IntentHandlerType;
import com.ixrevel.glue.desktop.intents.IntentListenerRegistration;
import com.ixrevel.glue.desktop.intents.IntentListenerRequest;
import com.ixrevel.glue.desktop.intents.IntentRequest;
import com.ixrevel.glue.desktop.intents.IntentRequestHandler;
import com.ixrevel.glue.desktop.intents.IntentResult;
import com.ixrevel.glue.desktop.intents.IntentTarget;
import com.ixrevel.glue.desktop.intents.Intents;
import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.CompletableFutures;
import com.ixrevel.glue.internal.core.Nullable;
import com.ixrevel.glue.internal.core.Schedulers;

import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

public class IntentManager implements Intents {

	/**
	 * The same prefix is added when registering and invoking, and is matched and then stripped
	 * during discovery, so for an intent "ViewChart" the method name is the prefix followed by
	 * "ViewChart".
	 */
	static final String INTENT_METHOD_NAME_PREFIX = "Tick42.FDC3.Intents.";
	static final String GET_APPLICATIONS_METHOD_NAME = "T42.ACS.GetApplications";

	/**
	 * Instance handlers point at an instance that is already running and has an id, while
	 * application handlers must start an instance before they can be invoked.
	 */
	static final Predicate<? super IntentHandler> INSTANCE_HANDLER = handler -> handler.getType() == IntentHandlerType.INSTANCE;
	static final Predicate<? super IntentHandler> APPLICATION_HANDLER = handler -> handler.getType() == IntentHandlerType.APPLICATION;

	/**
	 * The flags map written by register sits under this metadata key, and toInstanceHandler reads
	 * it back with the keys below.
	 */
	private static final String INTENT_METADATA_KEY = "intent";

	private static final String CONTEXT_TYPES_KEY = "contextTypes";

	private static final String DISPLAY_NAME_KEY = "displayName";

	private static final String DESCRIPTION_KEY = "description";

	private static final String ICON_KEY = "icon";

	private static final String RESULT_TYPE_KEY = "resultType";

	private static final Logger log = LoggerFactory.getLogger(IntentManager.class);

	private final Interop agm;

	private final Scheduler scheduler;

	private final ApplicationManager acs;

	private final IntentResolver resolver;

	/**
	 * The resolver shares the same interop, application manager and scheduler, but it only works
	 * after start() has been called.
	 */
	public IntentManager(Interop agm, ApplicationManager acs, Scheduler scheduler) {
		this.agm = Check.notNull(agm, "agm");
		this.acs = Check.notNull(acs, "acs");
		this.scheduler = Check.notNull(scheduler, "scheduler");
		this.resolver = new IntentResolver(acs, agm, scheduler);
	}

	public void start() {
		this.resolver.start();
	}

	public void stop() {
		this.resolver.stop();
	}

	@Override
	public CompletionStage<Map<String, ? extends Intent>> all() {
		// The apps stage never fails because find replaces an error there with an empty list, and
		// identity only widens the map's value type to the declared wildcard.
		return find().toFuture().thenApply(Function.identity());
	}

	@Override
	public <T, R> CompletionStage<IntentListenerRegistration> addIntentListener(IntentListenerRequest<T> request, IntentContextHandler<T, R> handler) {
		return register(request, new IntentRequestHandlerAdapter<>(handler));
	}

	@Override
	public <T, R> CompletionStage<IntentListenerRegistration> register(IntentListenerRequest<T> request, IntentRequestHandler<T, R> handler) {
		// The map holds only the options that are present, so an empty context-type list or an
		// absent display name, description, icon or result type leaves no key at all.
		Map<String, Object> flags = new LinkedHashMap<>();

		List<String> contextTypes = request.getContextTypes();
		if (!contextTypes.isEmpty()) {
			flags.put(CONTEXT_TYPES_KEY, contextTypes);
		}

		request.getDisplayName().ifPresent(displayName -> flags.put(DISPLAY_NAME_KEY, displayName));
		request.getDescription().ifPresent(description -> flags.put(DESCRIPTION_KEY, description));
		request.getIcon().ifPresent(icon -> flags.put(ICON_KEY, icon));
		request.getResultType().ifPresent(resultType -> flags.put(RESULT_TYPE_KEY, resultType));

		return agm
			.<Map<String, Object>, R>registerAsync(
				MethodDefinition.builder(INTENT_METHOD_NAME_PREFIX + request.getIntent())
					.withMetadata(INTENT_METADATA_KEY, flags)
					.build(), (arg, caller) -> {
					// The raw argument map becomes the context, and its "type" entry supplies the
					// context type; if this step fails, the error is logged and thrown as
					// GlueException so the caller's invocation fails and the handler is never
					// called.
					IntentContext<T> context;
					try {
						String type = (String) arg.get("type");
						context = (IntentContext<T>) new MapIntentContext(type, arg);
					} catch (Exception ex) {
						log.error("Failed to create intent context from {}. Request for intent {} from {} will not be handled", arg, request, caller, ex);
						throw new GlueException(ex.getMessage(), ex);
					}

					// The handler runs synchronously on the invocation path, and its result is
					// wrapped only after it returns.
					R result = handler.handle(context, caller);
					return CompletableFutures.supplySync(() -> result);
				})
			.thenApplyAsync(DefaultIntentListenerRegistration::new, scheduler::schedule);
	}

	/**
	 * When resolving, the filter narrows by intent name and also by context type when the request
	 * carries a typed context; otherwise findIntentHandler picks a handler itself, and a null pick
	 * becomes an empty Mono.
	 */
	private Mono<IntentHandler> findHandlerCore(IntentRequest request, IntentDefinition intent, boolean resolve) {
		if (resolve) {
			if (log.isDebugEnabled()) {
				log.debug("Manual resolving required for request {}", request.getIntent());
			}
			HandlerFilter.Builder handlerFilter = HandlerFilter.builder()
				.withIntent(request.getIntent());

			request.getContext().flatMap(IntentContext::getType)
				.ifPresent(handlerFilter::withContextType);

			return resolver.resolve(handlerFilter.build());
		} else {
			return Mono.justOrEmpty(findIntentHandler(intent, request));
		}
	}

	@Override
	public <T> CompletionStage<IntentResult<T>> raise(IntentRequest request, ReifiedType<T> returnType) {
		return find()
			.flatMap(intents -> {
				if (log.isDebugEnabled()) {
					intents.forEach((name, definition) -> definition.getHandlers().forEach(handler -> log.debug("Found intent handler for {}: {}", name, handler)));
				}
				// An unknown intent name fails with INTENT_NOT_FOUND before any handler selection
				// takes place.
				IntentDefinition intent = intents.get(request.getIntent());
				if (intent == null) {
					return Mono.error(new IntentException("Intent " + request.getIntent() + " not found.", IntentException.Type.INTENT_NOT_FOUND));
				}
				// An empty selection, either no matching handler or an empty result from the
				// resolver, is reported as INTENT_NOT_FOUND too.
				return shouldResolve(intent, request)
					.flatMap(resolve -> findHandlerCore(request, intent, resolve))
					.switchIfEmpty(Mono.error(new IntentException("Intent " + request.getIntent() + " not found.", IntentException.Type.INTENT_NOT_FOUND)))
					.flatMap(handler -> {
						if (log.isDebugEnabled()) {
							log.debug("Raising intent using handler {}", handler);
						}
						Mono<String> instanceIdMono;
						// An application handler starts a new instance with an empty context map
						// and the request options, and then uses that instance's id; an instance
						// handler without an id fails with INSTANCE_NOT_FOUND.
						if (APPLICATION_HANDLER.test(handler)) {
							instanceIdMono = Mono
								.fromCompletionStage(acs.start(handler.getApplicationName(), Collections.emptyMap(), request.getOptions()))
								.map(ApplicationInstance::getId);
						} else {
							instanceIdMono = Mono
								.justOrEmpty(handler.getApplicationInstanceId())
								.switchIfEmpty(Mono.error(() -> new IntentException("no instanceId", IntentException.Type.INSTANCE_NOT_FOUND)));
						}
						// The returned value of the invocation may be absent, and in that case the
						// result carries null.
						return instanceIdMono
							.flatMap(instanceId -> Mono
								.fromCompletionStage(raiseIntentToInstance(request.getIntent(), instanceId, request.getContext().orElse(null), returnType))
								.map(result -> new RaiseIntentResult<>(request, handler, result.getReturned().orElse(null))));
					});
			})
			.toFuture()
			.thenApply(Function.identity());
	}

	/**
	 * This is used only when a failed status has no message of its own: code 1 gives "failure",
	 * code 2 gives "timeout", and any other code gives "unknown".
	 */
	private static String statusToMessage(MethodInvocationResponse.Status status) {
		switch (status.code()) {
			case 1: return "failure";
			case 2: return "timeout";
			default: return "unknown";
		}
	}

	/**
	 * The application list and the currently registered prefixed methods are fetched independently
	 * and then combined by zipWith into one LinkedHashMap.
	 */
	private Mono<Map<String, IntentDefinition>> find() {
		return Mono
			.fromCompletionStage(agm.<Map<String, List<Map<String, Object>>>>invoke(GET_APPLICATIONS_METHOD_NAME, Collections.singletonMap("withIntentsInfo", true)))
			.publishOn(scheduler)
			.flatMap(result -> {
				// A failed call becomes an error, which is then logged and replaced by an empty
				// app list, so discovery still returns the handlers of running instances.
				if (!result.getStatus().isSuccess()) {
					String message = result.getStatus().message().orElseGet(() -> statusToMessage(result.getStatus()));
					return Mono.error(() -> new IntentException(message, IntentException.Type.APPS_NOT_FOUND));
				}

				// A missing return value or a missing "applications" entry yields no apps, and
				// toAppDefinition drops apps that declare no intents.
				return Mono.justOrEmpty(result.getReturned())
					.map(returned -> {
						List<Map<String, Object>> applications = (List<Map<String, Object>>) returned.get("applications");
						return Optional.ofNullable(applications).orElseGet(Collections::emptyList);
					})
					.flatMapMany(Flux::fromIterable)
					.flatMap(app -> Mono.justOrEmpty(toAppDefinition(app)))
					.collectList();
			})
			.doOnError(e -> log.error("Failed to get applications!", e))
			.onErrorReturn(Collections.emptyList())
			.zipWith(Mono.fromCompletionStage(agm.methods(m -> m.getDefinition().getName().startsWith(INTENT_METHOD_NAME_PREFIX), Duration.ZERO)),
				(apps, methods) -> {
					// Application handlers are added first and instance handlers are appended
					// after them under the same intent name. For example, if app A declares
					// "ViewChart" and one instance registers the prefixed "ViewChart" method, the
					// result is one definition whose handlers are A's APPLICATION handler followed
					// by the INSTANCE handler.
					Map<String, IntentDefinition> intents = new LinkedHashMap<>();
					apps
						.forEach(app -> {
							for (IntentInfo intentInfo : app.getIntents()) {
								intents.compute(intentInfo.getName(), (name, intent) -> {
									IntentHandler handler = toAppHandler(intentInfo, app);
									if (intent == null) {
										return new IntentDefinition(name, handler);
									}
									return intent.withHandler(handler);
								});
							}
						});

					methods.stream()
						.map(serverMethod -> {
							Instance server = serverMethod.getInstance();
							MethodDefinition method = serverMethod.getDefinition();
							// Stripping the prefix is safe here because the method query above
							// only returns names that start with it.
							String name = method.getName()
								.substring(INTENT_METHOD_NAME_PREFIX.length());

							Map<String, Object> metadata = method.getMetadata();
							IntentHandler handler = toInstanceHandler(name, server, metadata);
							return new IntentDefinition(name, handler);
						})
						.forEach(intentWithInstanceHandler -> intents.compute(intentWithInstanceHandler.getName(), (name, intent) -> {
							if (intent == null) {
								return intentWithInstanceHandler;
							}
							return intent.withHandlers(intentWithInstanceHandler.getHandlers());
						}));

					return intents;
				});
	}

	@Override
	public CompletionStage<List<IntentHandler>> filterHandlers(HandlerFilter filter) {
		// When more than one handler matches and the resolver is not disabled, the resolver's
		// single pick is returned as a one-element list; otherwise the matches are returned as
		// they are, which may be an empty list.
		Check.notNull(filter, "filter");

		Mono<Map<String, IntentDefinition>> all = find();
		Mono<List<IntentHandler>> filteredHandlers = all
			.map(filterHandlersBy(filter))
			.flatMap(handlers -> {
				if (!shouldResolve(handlers, filter)) {
					return Mono.just(handlers);
				}
				return resolver.resolve(filter)
					.map(Collections::singletonList);
			});
		return filteredHandlers.toFuture();
	}

	private static Function<Map<String, IntentDefinition>, List<IntentHandler>> filterHandlersBy(HandlerFilter filter) {
		// An absent intent in the filter matches every intent.
		Predicate<IntentDefinition> intentFilter = intent -> {
			if (filter.getIntent().isPresent()) {
				if (!Objects.equals(filter.getIntent().get(), intent.getName())) {
					return false;
				}
			}

			return true;
		};

		// Every criterion that is set must hold. A result type must be equal, so a handler without
		// a result type fails a filter that sets one. The handler's context types must contain all
		// of the filter's context types, so a filter of [a, b] rejects a handler with only [a].
		// The application name must be one of those listed.
		Predicate<IntentHandler> handlerFilter = handler -> {

			if (filter.getResultType().isPresent()) {
				if (!Objects.equals(filter.getResultType().get(), handler.getResultType())) {
					return false;
				}
			}

			if (!filter.getContextTypes().isEmpty()) {
				if (!handler.getContextTypes().containsAll(filter.getContextTypes())) {
					return false;
				}
			}

			if (!filter.getApplicationNames().isEmpty()) {
				if (!filter.getApplicationNames().contains(handler.getApplicationName())) {
					return false;
				}
			}

			return true;
		};

		// The result is flattened to a single handler list in discovery order, and intents that
		// have no matching handlers simply contribute nothing.
		return intents -> intents.values().stream()
			.filter(intentFilter)
			.map(intent -> {
				List<IntentHandler> filteredHandlers = intent.handlers()
					.filter(handlerFilter)
					.collect(Collectors.toList());
				return new IntentDefinition(intent.getName(), filteredHandlers);
			})
			.flatMap(IntentDefinition::handlers)
			.collect(Collectors.toList());
	}

	private boolean shouldResolve(List<IntentHandler> handlers, HandlerFilter filter) {
		return handlers.size() > 1 && !filter.isDisableResolver();
	}
	/**
	 * With no target, any two or more handlers call for resolving. A reuse target counts only
	 * instance handlers, and an application target counts only application handlers. Every other
	 * target returns false and goes to direct selection. Reuse is checked before application.
	 */
	private Mono<Boolean> shouldResolve(IntentDefinition intent, IntentRequest request) {
		Mono<List<IntentHandler>> handlers = removeSingleInstanceApps(intent.getHandlers());
		return handlers
			.map(hs -> {
				if (!request.getTarget().isPresent()) {
					return hs.size() > 1;
				} else if (request.getTarget().get().isReuse()) {
					return hs.stream().filter(INSTANCE_HANDLER).count() > 1;
				} else if (request.getTarget().get().isApplication()) {
					return hs.stream().filter(APPLICATION_HANDLER).count() > 1;
				}
				return false;
			});
	}

	private Mono<List<IntentHandler>> removeSingleInstanceApps(List<IntentHandler> handlers) {
		return Mono.just(handlers);
	}

	@Nullable
	private IntentHandler findIntentHandler(IntentDefinition intent, IntentRequest request) {
		IntentTarget target = request.getTarget().orElseGet(() -> {
			boolean isDynamic = intent.handlers().noneMatch(APPLICATION_HANDLER);
			return isDynamic ? IntentTarget.reuse() : IntentTarget.startNew();
		});

		if (target.isStartNew()) {
			return intent
				.handlers()
				.filter(APPLICATION_HANDLER)
				.findAny()
				.orElse(null);
		}

		if (target.isReuse()) {
			return intent
				.handlers()
				.filter(INSTANCE_HANDLER)
				.findAny()
				.orElseGet(() -> intent
					.handlers()
					.filter(APPLICATION_HANDLER)
					.findAny()
					.orElse(null));
		}

		if (target.isInstance()) {
			return intent
				.handlers()
				.filter(INSTANCE_HANDLER)
				.filter(h -> target.getInstance().equals(h.getApplicationInstanceId()))
				.findAny()
				.orElse(null);
		}

		if (target.isApplication()) {
			return intent
				.handlers()
				.filter(APPLICATION_HANDLER)
				.filter(h -> target.getApplication().equals(Optional.ofNullable(h.getApplicationName())))
				.findAny()
				.orElse(null);
		}

		throw new IntentException("Invalid intent target for request " + request);
	}

	private <T> CompletionStage<MethodInvocationResult<T>> raiseIntentToInstance(String intent, String instanceId, @Nullable IntentContext<?> context, ReifiedType<T> returnType) {
		// The context type is written first and the data entries after it, so a "type" key inside
		// the data overwrites it; a null context sends an empty map.
		Map<String, Object> arg = Optional.ofNullable(context).map(c -> {
			Map<String, Object> map = new LinkedHashMap<>();
			context.getType().ifPresent(type -> map.put("type", type));
			Map<String, Object> data = (Map<String, Object>) context.getData();
			map.putAll(data);
			return map;
		}).orElseGet(Collections::emptyMap);
		Map<String, Object> query = Collections.singletonMap("instance", instanceId);
		String methodName = INTENT_METHOD_NAME_PREFIX + intent;
		// The server is restricted to the chosen instance id, and both finding the method and
		// invoking it are allowed one minute each.
		return Search.method(returnType)
			.name(methodName)
			.<Instance>server(instance -> instance.matches(query))
			.in(agm, Schedulers.scheduler(scheduler), Duration.ofMinutes(1))
			.invoke(arg, InvocationOptions.builder().invocationTimeout(Duration.ofMinutes(1)).build())
			.handle((result, ex) -> {
				// Throwing inside handle completes the returned stage exceptionally with a
				// CompletionException wrapping the DELIVERY_FAILED IntentException, and the
				// original failure is kept as its cause.
				if (ex == null) {
					return result;
				}

				throw new IntentException(String.format("Failed raise intent %s. Invocation of %s on %s failed", intent, methodName, instanceId), IntentException.Type.DELIVERY_FAILED, ex);
			});
	}

	/**
	 * Missing metadata yields empty defaults. The description and display name fall back to the
	 * server's application, the application name falls back to "", and the instance id is read
	 * from the server's "instance" entry.
	 */
	private static IntentHandler toInstanceHandler(String name, Instance server, Map<String, Object> metadata) {
		Map<String, Object> intent = (Map<String, Object>) metadata.getOrDefault(INTENT_METADATA_KEY, Collections.emptyMap());
		List<String> contextTypes = (List<String>) intent.getOrDefault(CONTEXT_TYPES_KEY, Collections.emptyList());

		return IntentHandlerDefinition
			.builder(name, IntentHandlerType.INSTANCE)
			.withApplicationDescription(Optional.ofNullable((String) intent.get(DESCRIPTION_KEY)).orElse(server.getApplication()))
			.withApplicationIcon((String) intent.get(ICON_KEY))
			.withDisplayName(Optional.ofNullable((String) intent.get(DISPLAY_NAME_KEY)).orElse(server.getApplication()))
			.withContextTypes(contextTypes)
			.withResultType((String) intent.get(RESULT_TYPE_KEY))
			.withApplicationName(Optional.ofNullable(server.getApplication()).orElse(""))
			.withApplicationTitle(server.getApplication())
			.withInstanceId((String) server.get("instance"))
			.build();
	}

	/**
	 * The title defaults to "", the display name defaults to the app name, and the context types
	 * are copied from the declared intent.
	 */
	private static IntentHandlerDefinition toAppHandler(IntentInfo intent, AppDefinition app) {
		return IntentHandlerDefinition.builder(intent.getName(), IntentHandlerType.APPLICATION)
			.withApplicationName(app.getName())
			.withApplicationTitle(app.getTitle().orElse(""))
			.withApplicationDescription(app.getCaption().orElse(null))
			.withApplicationIcon(app.getIcon().orElse(null))
			.withContextTypes(intent.getContexts())
			.withDisplayName(intent.getDisplayName().orElseGet(app::getName))
			.withResultType(intent.getResultType().orElse(null))
			.build();
	}

	/**
	 * An app with a null or empty intents list gives an empty result, which keeps apps that
	 * declare no intents out of discovery entirely.
	 */
	private static Optional<AppDefinition> toAppDefinition(Map<String, Object> app) {
		List<Map<String, Object>> intents = (List<Map<String, Object>>) app.get("intents");
		String applicationName = (String) app.get("name");
		if (intents == null || intents.isEmpty()) {
			return Optional.empty();
		}

		AppDefinition definition = AppDefinition.builder()
			.withName(applicationName)
			.withTitle((String) app.get("title"))
			.withCaption((String) app.get("caption"))
			.withIcon((String) app.get("icon"))
			.withIntents(intents.stream().map(intent -> {
				// A declared intent without a "contexts" entry gets an empty context list.
				List<String> contexts = (List<String>) intent.getOrDefault("contexts", Collections.emptyList());
				return IntentInfo.builder()
					.withName((String) intent.get("name"))
					.withDisplayName((String) intent.get("displayName"))
					.withContexts(contexts)
					.withResultType((String) intent.get("resultType"))
					.build();
			}).collect(Collectors.toList()))
			.build();

		return Optional.of(definition);
	}

}
