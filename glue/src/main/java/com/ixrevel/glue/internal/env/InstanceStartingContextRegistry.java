/*
 * Maps instance ids to starting contexts and supplies a default context for requests without an
 * id. The default is resolved once, at construction, either from interop or from the environment
 * with an interop fallback, and is kept as a future. Explicit contexts are added and removed by id
 * in a plain HashMap and looked up on each request.
 */
package com.ixrevel.glue.internal.env;

import com.ixrevel.glue.core.interop.Instance;
import com.ixrevel.glue.core.interop.Interop;
import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.Nullable;
import com.ixrevel.sticky.config.Options;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import reactor.core.publisher.Mono;

/**
 * Registry of instance starting contexts, with a default starting context for unspecified instances.
 *
 */
public class InstanceStartingContextRegistry implements StartingContextProvider {

	private final CompletableFuture<StartingContext> defaultStartingContext;
	private final Map<String, StartingContext> contexts = new HashMap<>();

	public InstanceStartingContextRegistry(final StartingOptionsFactory factory, final Mono<Interop> interopMono) {
		// toFuture subscribes at once, so resolving the default starts inside the constructor; an
		// empty result completes the future with null.
		this.defaultStartingContext = defaultStartingContext(factory, interopMono).toFuture();
	}

	public void removeStartingContext(final String instanceId) {
		contexts.remove(Check.notNull(instanceId, "instanceId"));
	}

	public void addStartingContext(final String instanceId, final StartingContext context) {
		contexts.put(Check.notNull(instanceId, "instanceId"), Check.notNull(context, "context"));
	}

	@Override
	public CompletionStage<StartingContext> getStartingContext(@Nullable final String instanceId) {
		if (instanceId == null) {
			return defaultStartingContext;
		}
		// An id never added, or since removed, gives a future already completed with null.
		return CompletableFuture.completedFuture(contexts.get(instanceId));
	}

	private static Mono<StartingContext> defaultStartingContext(final StartingOptionsFactory factory, final Mono<Interop> interopMono) {
		if (factory.isConfigModeInterop()) {
			// In interop mode the factory's stage is awaited once interop is available, and a null
			// result becomes an empty Mono.
			return interopMono.flatMap(interop -> Mono.fromCompletionStage(() -> factory.startingContextFromInterop(interop))).flatMap(Mono::justOrEmpty);
		} else {
			// Otherwise the environment context wins; only when it yields nothing is interop
			// awaited and a minimal context built.
			return Mono.justOrEmpty(factory.startingContextFromEnvironment())
					.switchIfEmpty(interopMono.map(interop -> {
						// build a starting context from the interop instance
						final Instance instance = interop.instance();
						// The fallback uses the instance's application name, no custom properties,
						// an empty context map and no gateway URL or token.
						final ApplicationConfig config = new ApplicationConfig(instance.getApplication(), Collections.emptyMap());
						// The "instance" property is cast to String, so a value of another type
						// fails with ClassCastException.
						final Options options = Options.builder().withId((String) instance.get("instance")).build();
						final Map<String, Object> context = new LinkedHashMap<>();
						return new StartingContext(config, options, context, null, null);
					}));
		}
	}
}
