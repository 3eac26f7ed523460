/*
 * Implements Spreadsheets on top of interop with an Excel add-in. start registers a validation
 * method that the add-in calls back with edited grid data, and it watches for the add-in's
 * show-grid method to appear or vanish in order to track availability. create registers a new
 * ExcelSheet under a random id, and Peer.show sends that sheet's contents through the show-grid
 * method. Changes to the shared State (availability flag, sheet map, status subscriptions) are run
 * through the given scheduler. Until start sees the show-grid method added, the pad counts as
 * unavailable and show fails.
 */
package com.ixrevel.glue.internal.excel;

import com.ixrevel.glue.core.AsynchronousCloseable;
import com.ixrevel.glue.core.GlueEvent;
import com.ixrevel.glue.core.GlueException;
import com.ixrevel.glue.core.ReifiedType;
import com.ixrevel.glue.core.interop.Interop;
import com.ixrevel.glue.core.interop.MethodDefinition;
import com.ixrevel.glue.core.interop.ServerMethod;
import com.ixrevel.glue.core.interop.invoke.MethodInvocationResult;
import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.windows.EventSupport;
import com.ixrevel.glue.office.spreadsheets.Sheet;
import com.ixrevel.glue.office.spreadsheets.SheetOptions;
import com.ixrevel.glue.office.spreadsheets.Spreadsheets;
import com.ixrevel.glue.office.spreadsheets.ValidationError;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

public class ExcelPad implements Spreadsheets {

    /**
     * Method exposed by the add-in; its presence is what sets availability, and show invokes it.
     */
    static final String SHOW_GRID_METHOD_NAME = "T42.ExcelPad.ShowGrid";

    static final String VALIDATE_SHOW_GRID_METHOD_NAME = "ValidateShowGrid";
    /**
     * Method registered by this side, which the add-in calls with a sheet's edits; validateUpdate
     * reads its arguments by these names.
     */
    static final MethodDefinition VALIDATE_SHOW_GRID_METHOD_DEFINITION = MethodDefinition.builder(VALIDATE_SHOW_GRID_METHOD_NAME)
            .withAccepts("String cookie, String workbook, String worksheet, String columnsAsJSON, String dataAsJSON")
            .withReturns("String isValid, String errorsAsJSON")
            .build();

    private final static Logger log = LoggerFactory.getLogger(ExcelPad.class);
    private final Interop interop;
    private final Scheduler scheduler;
    private final State state = new State();

    public ExcelPad(final Interop interop, final Scheduler scheduler) {
        this.interop = Check.notNull(interop, "interop");
        this.scheduler = Check.notNull(scheduler, "scheduler");
    }

    public void start() {
        // Deferring the call means validateUpdate builds its result only after being subscribed on
        // the scheduler, together with other state access.
        this.interop.<Map<String, Object>, Map<String, Object>>registerAsync(VALIDATE_SHOW_GRID_METHOD_DEFINITION,
                (arg, caller) -> Mono.defer(() -> this.state.validateUpdate(arg)).subscribeOn(scheduler).toFuture());

        this.interop.methods(new Interop.ServerMethodSubscriber() {
            @Override
            public void onAdded(final ServerMethod method) {
                if (method.getDefinition().getName().equals(SHOW_GRID_METHOD_NAME)) {
                    // Availability changes go through the scheduler rather than being written from
                    // the subscriber callback directly.
                    scheduler.schedule(state::processMethodAdded);
                }
            }

            @Override
            public void onRemoved(final ServerMethod method) {
                if (method.getDefinition().getName().equals(SHOW_GRID_METHOD_NAME)) {
                    scheduler.schedule(state::processMethodRemoved);
                }
            }
        });
    }

    @Override
    public CompletionStage<Sheet<Map<String, Object>>> create(final Consumer<SheetOptions.Builder<Map<String, Object>, ?>> options) {
        // The sheet is placed in the map before the sink succeeds, so the validation callback can
        // already find it by id.
        return Mono.<Sheet<Map<String, Object>>>create(sink-> {
            // This id is the key validateUpdate looks up through the "cookie" argument.
            final String sheetId = UUID.randomUUID().toString();
            final Peer peer = new Peer(sheetId);
            final ShowGridOptionsBuilder<Map<String, Object>, ?> config = new ShowGridOptionsBuilder<>();
            options.accept(config);
            final ExcelSheet sheet = new ExcelSheet(peer, config);
            this.state.sheets.put(peer.sheetId(), sheet);
            log.debug("creating new sheet {}", sheetId);
            sink.success(sheet);
        }).subscribeOn(this.scheduler).toFuture();
    }

    static final class StatusEvent extends GlueEvent<ExcelPad> {
        private final boolean available;

        StatusEvent(final ExcelPad source, final boolean available) {
            super(source);
            this.available = available;
        }
    }

    final class State {

        /**
         * Stays false until the show-grid method is reported as added.
         */
        boolean available = false;
        final EventSupport<ExcelPad, StatusEvent> event = new EventSupport<>(ReifiedType.of(StatusEvent.class));
        final Map<String, ExcelSheet> sheets = new LinkedHashMap<>();

        void processMethodAdded() {
            log.debug("ExcelPad is now available");
            this.available = true;
            this.event.emit(new StatusEvent(ExcelPad.this, true));
        }

        void processMethodRemoved() {
            log.debug("ExcelPad is not available");
            this.available = false;
            this.event.emit(new StatusEvent(ExcelPad.this, false));
        }

        /**
         * The subscriber gets the current availability immediately and then every later change;
         * closing the returned handle stops the later updates.
         */
        AsynchronousCloseable subscribe(final StatusSubscriber subscriber) {
            log.debug("adding subscriber for ExcelPad status");
            subscriber.onStatusChange(this.available);
            return this.event.on((ev) -> subscriber.onStatusChange(ev.available));
        }

        Mono<Map<String, Object>> validateUpdate(final Map<String, Object> arg) {
            final String sheetId = (String) arg.get("cookie");
            // A call without a cookie belongs to no sheet, so it is answered with a single
            // invalid-result error at position 0,0 instead of being validated.
            if (sheetId == null) {
                final ValidationError err = ValidationError.at(0, 0).withDescription("Send Selection not supported.").build();
                log.debug("Ignoring {} method call. Sending error to ExcelPad.", VALIDATE_SHOW_GRID_METHOD_NAME);
                final Map<String, Object> result = new LinkedHashMap<>();
                result.put("errorsAsJSON", JsonCodec.encodeErrors(Collections.singletonList(err)));
                result.put("isValid", false);
                return Mono.just(result);
            } else {
                log.debug("validating update for sheet {}", sheetId);
                // An unknown cookie produces an empty Mono, and the future built from it then
                // completes with null instead of a reply map.
                return Mono.justOrEmpty(this.sheets.get(sheetId))
                        .flatMap(sheet -> {
                            final String workbook = (String) arg.get("workbook");
                            final String worksheet = (String) arg.get("worksheet");
                            final List<String> columns = JsonCodec.decodeHeaders((String) arg.get("columnsAsJSON"));
                            final List<RowDelta> data = JsonCodec.decodeRows((String) arg.get("dataAsJSON"));

                            return sheet.changed(worksheet, workbook, columns, data)
                                    .map(errors -> {
                                        final Map<String, Object> result;
                                        // A null or empty error list counts as valid; the valid
                                        // reply is an immutable single-entry map.
                                        if (errors != null && !errors.isEmpty()) {
                                            result = new LinkedHashMap<>();
                                            result.put("isValid", false);
                                            result.put("errorsAsJSON", JsonCodec.encodeErrors(errors));
                                        } else {
                                            result = Collections.singletonMap("isValid", true);
                                        }
                                        return result;
                                    });
                        });
            }
        }

    }

    @Override
    public CompletionStage<AsynchronousCloseable> status(final StatusSubscriber subscriber) {
        // Subscribing is run on the scheduler so that it reads the availability flag there.
        return Mono.fromCallable(() -> this.state.subscribe(subscriber)).subscribeOn(this.scheduler).toFuture();
    }

    class Peer {
        private final String sheetId;

        Peer(final String sheetId) {
            this.sheetId = Check.notEmpty(sheetId, "sheetId");
        }

        String sheetId() {
            return this.sheetId;
        }

        /**
         * Reads the "result" string from the reply, decodes it with JsonCodec.decodeResult, and
         * returns its "success" value. A missing step gives false, and so does any exception, for
         * example a success value that is not a Boolean and fails the cast.
         */
        private boolean parseResult(final MethodInvocationResult<Map<String, Object>> result) {
            try {
                return (Boolean) result
                        .getReturned()
                        .flatMap(r -> Optional.ofNullable(r.get("result")))
                        .map(r -> JsonCodec.decodeResult((String) r))
                        .flatMap(r -> Optional.ofNullable(r.get("success")))
                        .orElse(false);
            } catch (final Exception e) {
                return false;
            }
        }

        /**
         * The returned future completes with null on success and exceptionally otherwise; the work
         * itself runs on the scheduler.
         */
        public CompletionStage<?> show(final Consumer<? super MapShowGridArgsBuilder> args) {
            final CompletableFuture<?> future = new CompletableFuture<>();
            scheduler.schedule(() -> {
                try {
                    if (!state.available) throw new GlueException("Excel with Tick42 Add-in may not be running");
                    final ExcelSheet sheet = state.sheets.get(this.sheetId);
                    // The builder starts from the sheet's stored options, and the caller's
                    // callback then applies its changes on top.
                    final MapShowGridArgsBuilder builder = new MapShowGridArgsBuilder(sheet.config);
                    args.accept(builder);
                    log.debug("invoking {} for {}", SHOW_GRID_METHOD_NAME, this.sheetId);
                    final Map<String, Object> arg = builder.build(this.sheetId);
                    // The follow-up runs on the scheduler, so sheet.shown updates the stored rows
                    // and columns there.
                    ExcelPad.this.interop.invoke(SHOW_GRID_METHOD_NAME, arg).thenAcceptAsync(result -> {
                        if (parseResult(result)) {
                            // Stored rows and columns are replaced only after Excel reports success, so
                            // they match what the grid shows. Later deltas are merged against them.
                            sheet.shown(builder);
                            future.complete(null);
                        } else {
                            future.completeExceptionally(new GlueException("failed to show grid"));
                        }
                    }, ExcelPad.this.scheduler::schedule).exceptionally(ex -> {
                        // A failed invocation (e.g. the method gone, or a transport error) fails the show.
                        future.completeExceptionally(ex);
                        return null;
                    });
                } catch (final Exception ex) {
                    // Covers the unavailability check and any exception thrown by the caller's
                    // callback or by building the arguments.
                    future.completeExceptionally(ex);
                }
            });
            return future;
        }
    }
}
