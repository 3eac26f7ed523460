/*
 * Carries out layout operations by calling remote interop methods for save, restore, delete,
 * import and export, and keeps a local cache of known layouts that list() reads. The constructor
 * opens a layout event stream, and its added, changed and removed events update that cache on the
 * scheduler. Save handlers are kept per instance id, and the first one added triggers registration
 * of the GetState method, which merges the context maps those handlers return. Closing completes a
 * future that also ends the event stream subscription.
 */
package com.ixrevel.glue.internal.layouts;

import com.ixrevel.glue.core.AsynchronousCloseable;
import com.ixrevel.glue.core.GlueException;
import com.ixrevel.glue.core.interop.Interop;
import com.ixrevel.glue.core.interop.MethodRegistration;
import com.ixrevel.glue.core.interop.ServerMethod;
import com.ixrevel.glue.core.interop.stream.receive.StreamSubscriber;
import com.ixrevel.glue.desktop.applications.ApplicationInstance;
import com.ixrevel.glue.desktop.applications.ApplicationManager;
import com.ixrevel.glue.desktop.layouts.Layout;
import com.ixrevel.glue.desktop.layouts.LayoutComponent;
import com.ixrevel.glue.desktop.layouts.LayoutComponentType;
import com.ixrevel.glue.desktop.layouts.LayoutImportMode;
import com.ixrevel.glue.desktop.layouts.LayoutRestoreOptions;
import com.ixrevel.glue.desktop.layouts.LayoutSaveHandler;
import com.ixrevel.glue.desktop.layouts.LayoutSaveRequest;
import com.ixrevel.glue.desktop.layouts.LayoutType;
import com.ixrevel.glue.desktop.layouts.Layouts;
import com.ixrevel.glue.desktop.layouts.NewLayoutOptions;
import com.ixrevel.glue.internal.core.Check;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

public class LayoutsManager implements Layouts, AsynchronousCloseable {
    private static final Logger log = LoggerFactory.getLogger(LayoutsManager.class);
    private final Interop interop;
    private final Scheduler scheduler;
    private final ApplicationManager appManager;
    /**
     * Shared between caller threads, the scheduler and interop callbacks: the layout cache, the
     * save handlers and the GetState registration.
     */
    private final State state = new State();
    /**
     * Completed by closeAsync; setupEventStream hooks onto it so that completing it closes the
     * event subscription.
     */
    private final CompletableFuture<Void> closingFuture = new CompletableFuture<>();

    public LayoutsManager(final Interop interop,
                          final Scheduler scheduler,
                          final ApplicationManager appManager) {
        this.interop = Check.notNull(interop, "interop");
        this.scheduler = Check.notNull(scheduler, "scheduler");
        this.appManager = Check.notNull(appManager, "app manager");
        // The stream opens asynchronously, so list() can be empty until the first events arrive.
        setupEventStream();
    }

    @Override
    public CompletionStage<Void> save(Consumer<NewLayoutOptions.Builder<?>> options) {
        // The default name is the first nine characters of a random UUID string, for example eight
        // hex digits and a hyphen such as "3f2a9c1b-"; the caller's options may replace it.
        NewLayoutOptions.Builder<?> builder = NewLayoutOptions.builder(UUID.randomUUID().toString().substring(0, 9));
        options.accept(builder);
        NewLayoutOptions layout = builder.build();
        List<String> appIds;
        if (layout.isIncludeHidden()) {
            appIds = appManager.instances().stream().map(ApplicationInstance::getId).collect(Collectors.toList());
        } else {
            // Instances whose IsHidden entry is true are left out; one without the entry is not hidden.
            appIds = appManager.instances().stream().filter(instance -> !Boolean.TRUE.equals(instance.getConfiguration().get("IsHidden"))).map(ApplicationInstance::getId).collect(Collectors.toList());
        }
        // The next line relies on the converted map holding a mutable list under "appIds", to
        // which the collected instance ids are appended.
        Map<String, Object> layoutAsMap = LayoutConverter.asMap(layout);
        ((List<String>) layoutAsMap.get("appIds")).addAll(appIds);
        CompletableFuture<Void> future = new CompletableFuture<>();
        // Three outcomes: a failed call passes its exception on, an unsuccessful status becomes a
        // GlueException with the status message or a default text, and only success completes
        // normally.
        interop.invoke("T42.ACS.SaveLayout", layoutAsMap).whenComplete((r, ex) -> {
            if (ex == null && r.getStatus().isSuccess()) {
                future.complete(null);
            } else if (ex != null) {
                future.completeExceptionally(ex);
            } else {
                future.completeExceptionally(new GlueException(r.getStatus().message().orElse("Failed to save layout")));
            }
        });
        return future;
    }

    @Override
    public CompletionStage<Void> restore(LayoutRestoreOptions options) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        // Resolves its result the same three ways as save, with its own default message.
        interop.invoke("T42.ACS.RestoreLayout", LayoutConverter.asMap(options)).whenComplete((r, ex) -> {
            if (ex == null && r.getStatus().isSuccess()) {
                future.complete(null);
            } else if (ex != null) {
                future.completeExceptionally(ex);
            } else {
                future.completeExceptionally(new GlueException(r.getStatus().message().orElse("Failed to restore layout")));
            }
        });
        return future;
    }

    @Override
    public CompletionStage<Void> delete(LayoutType type, String name) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        Map<String, Object> args = new HashMap<>();
        args.put("name", name);
        // The server receives the type's name string, not the enum constant.
        args.put("type", type.getName());
        interop.invoke("T42.ACS.RemoveLayout", args).whenComplete((r, ex) -> {
            if (ex == null && r.getStatus().isSuccess()) {
                future.complete(null);
            } else if (ex != null) {
                future.completeExceptionally(ex);
            } else {
                future.completeExceptionally(new GlueException(r.getStatus().message().orElse("Failed to delete layout")));
            }
        });
        return future;
    }

    @Override
    public Collection<Layout> list() {
        // A read-only view backed by the live concurrent map, so later events show through it and
        // iteration does not fail while the map changes.
        return Collections.unmodifiableCollection(state.layouts.values());
    }

    @Override
    public CompletionStage<Void> importLayouts(Collection<Layout> layouts, LayoutImportMode mode) {
        Map<String, Object> map = new HashMap<>();
        map.put("layouts", layouts.stream().map(LayoutConverter::asMap).collect(Collectors.toList()));
        map.put("mode", mode.getMode());
        map.put("token", UUID.randomUUID().toString().substring(0, 9));
        // REPLACE empties the local cache before the imported layouts are added. The cache is
        // updated at once, without waiting for the remote call.
        if (mode == LayoutImportMode.REPLACE) {
            state.layouts.clear();
        }
        // Collectors.toMap throws IllegalStateException if two imported layouts share a name,
        // before the remote call is made.
        state.layouts.putAll(layouts.stream().collect(Collectors.toMap(Layout::getName, v -> v)));
        // The result value is discarded, so the returned stage fails only if the invocation itself
        // fails, not on an unsuccessful status.
        return interop.invoke("T42.ACS.ImportLayouts", map).thenRun(() -> {
        });
    }

    @Override
    public CompletionStage<Collection<Layout>> exportLayouts() {
        return interop.invoke("T42.ACS.ExportLayouts", Collections.emptyMap())
                .handle((result, exception) -> {
                    if (exception == null && result.getStatus().isSuccess()) {
                        // A successful result is a map whose "Layouts" entry is a list of layout
                        // maps, each turned into a Layout by mapToLayout.
                        Map<String, Object> mapWithLayouts = (Map<String, Object>) result.getReturned().get();
                        List<Map<String, Object>> layouts = (List<Map<String, Object>>) mapWithLayouts.get("Layouts");
                        return layouts.stream().map(this::mapToLayout).collect(Collectors.toList());
                    } else if (exception != null) {
                        // the call's own failure is passed on
                        throw exception instanceof CompletionException ? (CompletionException) exception : new CompletionException(exception);
                    } else {
                        // GlueException is unchecked, since it is thrown from a lambda; handle
                        // wraps it, so the returned stage completes exceptionally with a
                        // CompletionException.
                        throw new GlueException(result.getStatus().message().orElse("Unable to export layouts."));
                    }
                });
    }


    @Override
    public <T> CompletionStage<AsynchronousCloseable> addSaveListener(LayoutSaveHandler<T> handler) {
        // A null instance id stores the handler as application-wide, which GetState falls back to
        // for windows that have no handlers of their own.
        return addSaveListener(null, handler);
    }

    @Override
    public <T> CompletionStage<AsynchronousCloseable> addSaveListener(String instanceId, LayoutSaveHandler<T> handler) {
        Check.notNull(handler, "handler");
        final CompletableFuture<AsynchronousCloseable> future = new CompletableFuture<>();
        // Adding and removing handlers, and the one-time registration check, all run as scheduler
        // tasks rather than on the caller's thread.
        scheduler.schedule(() -> {
            state.callbacks.computeIfAbsent(instanceId, id -> new ArrayList<>()).add(handler);
            future.complete(new AsynchronousCloseable() {
                private final CompletableFuture<Void> onClose = new CompletableFuture<>();

                @Override
                public CompletionStage<Void> onClose() {
                    return onClose;
                }

                @Override
                public CompletionStage<Void> closeAsync() {
                    scheduler.schedule(() -> {
                        // A second close finds the entry gone and changes nothing.
                        final List<LayoutSaveHandler<?>> list = state.callbacks.getOrDefault(instanceId, new ArrayList<>());
                        list.remove(handler);
                        // Dropping an emptied entry matters: if an empty list stayed under a
                        // window's id, GetState would return that empty list instead of falling
                        // back to the application-wide handlers.
                        if (list.isEmpty()) {
                            state.callbacks.remove(instanceId);
                        }
                        onClose.complete(null);
                    });
                    return onClose;
                }
            });

            // Registration happens only once, when the first handler of any instance is added.
            if (state.stateMethodRegistration == null) {
                state.stateMethodRegistration = registerWithRetry();
            }
        });
        return future;
    }

    private CompletionStage<MethodRegistration> registerWithRetry() {
        log.debug("Registering GetState method");
        // The completion callback runs on the scheduler. On failure it starts a new attempt
        // straight away and stores that stage in the field, so retries continue until one
        // succeeds; the stage returned here is always the first attempt.
        return registerGetStateMethod().whenCompleteAsync((r, x) -> {
            if (x != null) {
                log.warn("Failed registration of GetState, retrying", x);
                state.stateMethodRegistration = registerWithRetry();
            } else {
                log.debug("Registered GetState method");
            }
        }, scheduler::schedule);
    }

    @Override
    public CompletionStage<Void> onClose() {
        return closingFuture;
    }

    @Override
    public CompletionStage<Void> closeAsync() {
        // Completing an already-completed future has no effect, so repeated closes return the same
        // completed future.
        closingFuture.complete(null);
        return closingFuture;
    }


    private void setupEventStream() {
        // If the stream cannot be opened, thenAccept is skipped and the layout cache receives no
        // events.
        interop.stream("T42.ACS.OnLayoutEvent", Collections.emptyMap())
                .thenAccept(stream -> {
                    AsynchronousCloseable dataStream = stream.subscribe(new StreamSubscriber<Map<String, Object>>() {
                        @Override
                        public void onData(ServerMethod method, Map<String, Object> data) {
                            // Each key in an event payload names an event kind; all of them are
                            // processed in one scheduler task, in the map's key order.
                            scheduler.schedule(() -> data.keySet().forEach(key -> processData(data, LayoutEvent.fromString(key))));
                        }
                    });
                    // If closing has already happened by the time the stream opens, whenComplete
                    // runs at once and the new subscription is closed immediately.
                    closingFuture.whenComplete((r, ex) -> dataStream.closeAsync());
                });
    }


    /**
     * Carries the layout name and type that each save handler receives.
     */
    static final class Request implements LayoutSaveRequest {
        private final String layoutName;
        private final LayoutType layoutType;

        Request(final String layoutName, final LayoutType layoutType) {
            this.layoutName = Check.notNull(layoutName, "layoutName");
            this.layoutType = Check.notNull(layoutType, "layoutType");
        }

        @Override
        public String getLayoutName() {
            return layoutName;
        }

        @Override
        public LayoutType getLayoutType() {
            return layoutType;
        }
    }

    private CompletionStage<MethodRegistration> registerGetStateMethod() {
        return interop.<Map<String, String>, Map<String, Object>>registerAsync("T42.Layouts.GetState", (saveContext, caller) -> {
            // The invocation's arguments supply the target window's id and the name and type of
            // the layout being saved.
            String instanceId = saveContext.get("windowId");
            LayoutSaveRequest request = new Request(saveContext.get("layoutName"), LayoutType.fromString(saveContext.get("layoutType")));
            // A window with no handlers of its own gets the application's (added without an
            // instance id), and with none at all an empty context, not an error.
            return collectAll(state.callbacks.getOrDefault(instanceId, state.callbacks.getOrDefault(null, Collections.emptyList())), request);
        });
    }

    // Merges the maps returned (directly or asynchronously) by all handlers into one context.
    private static CompletableFuture<Map<String, Object>> collectAll(List<LayoutSaveHandler<?>> callbacks, LayoutSaveRequest request) {
        // Each handler's value becomes a Mono: a Map directly, a CompletionStage once it
        // completes, and null or any other type as empty. flatMap merges them as they complete,
        // and reduce copies each map into one LinkedHashMap, so later maps overwrite earlier keys.
        // For example, {a=1} returned directly and a stage that later yields {a=2, b=3} give {a=2,
        // b=3}. With no handlers the seed, an empty map, is the result. A handler that throws
        // fails the whole future.
        return Flux.fromIterable(callbacks)
                .map(callback -> {
                    Object value = callback.handle(request);
                    if (value != null) {
                        if (value instanceof Map) {
                            return Mono.just((Map<String, Object>) value);
                        } else if (value instanceof CompletionStage) {
                            return Mono.fromCompletionStage((CompletionStage<Map<String, Object>>) value);
                        }
                    }
                    return Mono.<Map<String, Object>>empty();
                })
                .flatMap(m -> m)
                .<Map<String, Object>>reduce(new LinkedHashMap<>(), (context, value) -> {
                    context.putAll(value);
                    return context;
                })
                .toFuture();
    }

    private void processData(Map<String, Object> data, LayoutEvent event) {
        // Each event's payload is stored in the data map under the event's own name. Event kinds
        // not listed in the switch are ignored.
        switch (event) {
            case ON_LAYOUT_ADDED:
                handleLayoutAdded((Map<String, Object>) data.get(event.getEvent()));
                break;
            case ON_LAYOUT_CHANGED:
                handleLayoutChanged((Map<String, Object>) data.get(event.getEvent()));
                break;
            case ON_LAYOUT_REMOVED:
                handleLayoutRemoved((Map<String, Object>) data.get(event.getEvent()));
                break;
        }
    }

    private void handleLayoutRemoved(Map<String, Object> data) {
        // A removal payload carries the layout name directly; a name not in the cache leaves it
        // unchanged.
        state.layouts.remove(data.get("name"));
    }

    private void handleLayoutChanged(Map<String, Object> data) {
        // A change payload is a map whose values are layout maps; each replaces any cached layout
        // with the same name.
        data.values().stream().forEach(val -> {
            Map<String, Object> info = (Map<String, Object>) val;
            Layout layout = mapToLayout(info);
            state.layouts.put(layout.getName(), layout);
        });
    }

    private void handleLayoutAdded(Map<String, Object> data) {
        // Handled exactly like a change: each layout in the payload is upserted by name, so
        // re-adding an existing layout replaces it.
        data.values().forEach(val -> {
            Map<String, Object> info = (Map<String, Object>) val;
            Layout layout = mapToLayout(info);
            state.layouts.put(layout.getName(), layout);
        });
    }

    private Layout mapToLayout(Map<String, Object> layoutInfoMap) {
        // Builds a Layout from the type, name, context and component list of a layout map; if the
        // "components" entry is missing, the forEach below throws a NullPointerException.
        LayoutType type = LayoutType.fromString((String) layoutInfoMap.get("type"));
        String name = (String) layoutInfoMap.get("name");
        String token = (String) layoutInfoMap.get("token");
        Map<String, Object> context = (Map<String, Object>) layoutInfoMap.get("context");
        List<LayoutComponent> components = new ArrayList<>();
        ((List<Map<String, Object>>) layoutInfoMap.get("components")).forEach(item -> {
            String application = (String) item.get("application");
            LayoutComponentType componentType = LayoutComponentType.fromString((String) item.get("type"));
            Map<String, Object> componentState = (Map<String, Object>) item.get("state");
            components.add(new LayoutComponent(application, componentType, componentState));
        });
        return new Layout(name, type, components, context);
    }

    private static final class State {
        // Concurrent: imports and list() callers use it on their own threads, events on the scheduler.
        private final Map<String, Layout> layouts = new ConcurrentHashMap<>();
        /**
         * Keyed by instance id, with the null key for application-wide handlers; a HashMap is used
         * because it accepts a null key, which ConcurrentHashMap does not.
         */
        private final Map<String, List<LayoutSaveHandler<?>>> callbacks = new HashMap<>();
        /**
         * Stays null until the first save handler is added; registerWithRetry replaces it on each
         * retry.
         */
        private CompletionStage<MethodRegistration> stateMethodRegistration = null;
    }
}
