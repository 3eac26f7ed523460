/*
 * Represents one grid in Excel. Opening it, changing its data and changing its columns all go
 * through Peer.show with different argument callbacks. config holds the rows and columns last
 * confirmed as shown. ExcelPad calls changed with row deltas reported by Excel; changed merges
 * them into the stored rows, stores the result, and collects validation errors from every
 * registered handler. Closing the sheet completes closeFuture, which also closes each onChange
 * subscription.
 */
package com.ixrevel.glue.internal.excel;

import com.ixrevel.glue.core.AsynchronousCloseable;
import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.DefaultAsynchronousCloseable;
import com.ixrevel.glue.office.spreadsheets.ColumnsBuilder;
import com.ixrevel.glue.office.spreadsheets.RowsBuilder;
import com.ixrevel.glue.office.spreadsheets.Sheet;
import com.ixrevel.glue.office.spreadsheets.SheetChange;
import com.ixrevel.glue.office.spreadsheets.SheetChangeHandler;
import com.ixrevel.glue.office.spreadsheets.ValidationError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

class ExcelSheet implements Sheet<Map<String, Object>> {

    private final ExcelPad.Peer peer;
    /**
     * Copy-on-write lets handlers be added or removed while changed is iterating over them.
     */
    private final List<SheetChangeHandler<Map<String, Object>>> handlers = new CopyOnWriteArrayList<>();
    /**
     * Updated in place by shown and changed, so later shows and merges start from the latest rows
     * and columns.
     */
    ShowGridOptionsBuilder<Map<String, Object>, ?> config;


    ExcelSheet(final ExcelPad.Peer peer, final ShowGridOptionsBuilder<Map<String, Object>, ?> config) {
        this.peer = Check.notNull(peer, "peer");
        this.config = Check.notNull(config, "config");
    }

    @Override
    public CompletionStage<?> open() {
        // Re-sends the stored rows and columns unchanged.
        return this.peer.show(config -> {});
    }

    @Override
    public CompletionStage<?> changeData(final Consumer<RowsBuilder<Map<String, Object>, ?>> data) {
        return this.peer.show(data);
    }

    @Override
    public CompletionStage<?> changeColumns(final BiConsumer<ColumnsBuilder<?>, RowsBuilder<Map<String, Object>, ?>> config) {
        // The same builder is passed as both the columns builder and the rows builder, so both
        // kinds of change go into one show-grid call.
        return this.peer.show(args -> config.accept(args, args));
    }

    @Override
    public AsynchronousCloseable onChange(final SheetChangeHandler<Map<String, Object>> handler) {
        this.handlers.add(handler);
        final AsynchronousCloseable subscription = new DefaultAsynchronousCloseable() {
            @Override
            protected void onCloseAsync() {
                ExcelSheet.this.handlers.remove(handler);
            }
        };
        // When the sheet closes, each subscription is closed too, which removes its handler.
        onClose().thenCompose(c -> subscription.closeAsync());
        return subscription;
    }

    private final CompletableFuture<Void> closeFuture = new CompletableFuture<>();

    void shown(final MapShowGridArgsBuilder shown) {
        // Rows are replaced outright, while columns are merged with putAll, so stored columns
        // remain unless the shown set overwrites them.
        this.config.rows(shown.rows);
        this.config.columns.putAll(shown.columns);
    }

    Mono<List<ValidationError>> changed(final String name, final String workbook, final List<String> headers, final Collection<RowDelta> delta) {
        this.config.worksheet(name);
        this.config.workbook(workbook);

        // Column keys, in insertion order, are the paths that delta cell positions index into.
        final List<Map<String, Object>> data = merge(this.config.rows, new ArrayList<>(this.config.columns.keySet()), delta);
        this.config.rows(data);

        final SheetChange<Map<String, Object>> change = () -> data;

        // Handlers run through flatMap, so their error lists are concatenated in completion order.
        // With no handlers the list is empty, which ExcelPad reports as valid.
        return Flux.fromIterable(this.handlers)
                .flatMap(handler -> Mono.fromCompletionStage(handler.onChange(change)))
                .flatMap(Flux::fromIterable)
                .collectList();
    }

    // pads the list with nulls so that index is valid, then sets the value
    private static <T> List<T> set(final List<T> list, final int index, final T value) {
        // For example, a list of size 1 with index 3 gets three nulls added, and then the value is
        // placed at index 3.
        for (int i = list.size(); i < index + 1; i++) {
            list.add(null);
        }
        list.set(index, value);
        return list;
    }

    /**
     * Builds a new row list from 1-based before and after indexes. Unchanged rows reuse the old
     * map, modified rows are copied and then overwritten cell by cell, inserted rows start empty,
     * and deleted rows are left out. For example, rows [A, B] with Unchanged 1→1, Deleted 2 and
     * Inserted →2 give [A, new]. After-positions that no delta fills remain null.
     */
    private static List<Map<String, Object>> merge(final List<Map<String, Object>> rows, final List<String> paths, final Collection<RowDelta> delta) {

        final List<Map<String, Object>> result = new ArrayList<>();

        delta.forEach(rowDelta -> {
            final int beforeIndex = rowDelta.getRowBeforeIndex() - 1;
            final int afterIndex = rowDelta.getRowAfterIndex() - 1;

            if (rowDelta instanceof RowDelta.Unchanged) {
                // After-indexes are bounded by the number of deltas, not by the number of old
                // rows.
                checkRowIndex(afterIndex, delta.size());
                set(result, afterIndex, rows.get(beforeIndex));
            } else if (rowDelta instanceof RowDelta.Deleted) {
                //do nothing
            } else if (rowDelta instanceof RowDelta.Modified) {
                checkRowIndex(afterIndex, delta.size());
                // Copied so that the edit does not alter the stored row map.
                final Map<String, Object> data = new LinkedHashMap<>(rows.get(beforeIndex));
                update(paths, rowDelta, data);
                set(result, afterIndex, data);
            } else if (rowDelta instanceof RowDelta.Inserted) {
                checkRowIndex(afterIndex, delta.size());
                final Map<String, Object> data = new LinkedHashMap<>();
                update(paths, rowDelta, data);
                set(result, afterIndex, data);
            }

        });

        return result;
    }

    // the merged sheet can never hold more rows than there are row deltas
    private static void checkRowIndex(final int index, final int rowCount) {
        // For example, a rowAfterIndex of 0 becomes index -1, and with three deltas the message
        // reads "Row index 0 is out of range 1..3".
        if (index < 0 || index >= rowCount) {
            throw new IndexOutOfBoundsException("Row index " + (index + 1) + " is out of range 1.." + rowCount);
        }
    }

    private static void update(final List<String> paths, final RowDelta rowDelta, final Map<String, Object> data) {
        for (final Map.Entry<Object, Object> entry : rowDelta.getRow().entrySet()) {
            final Object value = entry.getValue();
            // Delta cell keys are column positions written as decimal strings, so "2" selects the
            // third column key; a non-numeric key throws NumberFormatException.
            final int position = Integer.parseInt((String) entry.getKey());
            final String key = paths.get(position);
            data.put(key, value);
        }
    }

    @Override
    public CompletionStage<Void> onClose() {
        return this.closeFuture;
    }

    @Override
    public CompletionStage<Void> closeAsync() {
        // Completing an already completed future has no effect, so repeated calls are harmless.
        this.closeFuture.complete(null);
        return this.closeFuture;
    }
}
