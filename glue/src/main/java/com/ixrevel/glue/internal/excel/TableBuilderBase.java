/*
 * Stores the columns and rows of a table being built and offers fluent methods, typed by B, to add
 * or replace them. Columns are kept by path in insertion order, and that order later fixes the
 * column order of the encoded data.
 */
package com.ixrevel.glue.internal.excel;

import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.office.spreadsheets.ColumnOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

/** Base class for table builders, holding the columns and rows. */
public abstract class TableBuilderBase<T, B extends TableBuilderBase<T, B>> {
    /**
     * Adding a path that is already present replaces its options but keeps its original position,
     * because LinkedHashMap keeps the order of first insertion.
     */
    protected final Map<String, ColumnOptions> columns = new LinkedHashMap<>();
    protected final List<T> rows = new ArrayList<>();

    protected TableBuilderBase() {
    }

    /**
     * Copies the collection contents, so later changes to either builder's lists do not affect the
     * other; the row objects themselves are shared.
     */
    protected TableBuilderBase(final TableBuilderBase<T, ?> source) {
        this.rows.addAll(source.rows);
        this.columns.putAll(source.columns);
    }

    @SuppressWarnings("unchecked")
    protected B self() {
        return (B) this;
    }

    //region TableBuilder methods
    
    public B column(final String path, final ColumnOptions.Builder options) {
        columns.put(Check.notNull(path, "path"), Check.notNull(options, "options").build(path));
        return self();
    }

    public B column(final String path) {
        return column(path, path);
    }

    public B column(final String path, final String header) {
        return column(path, ColumnOptions.builder(header));
    }

    public B row(final T row) {
        rows.add(Check.notNull(row, "row"));
        return self();
    }

    /**
     * An index equal to the size appends; a smaller index replaces the row at that position, and
     * any other index fails with the list's IndexOutOfBoundsException.
     */
    public B row(int index, final T row) {
        if (index == rows.size()) {
            rows.add(Check.notNull(row, "row"));
        } else {
            rows.set(index, Check.notNull(row, "row"));
        }

        return self();
    }

    @SafeVarargs
    public final B rows(final T... rows) {
        return rows(Arrays.asList(Check.notNull(rows, "rows")));
    }

    /**
     * Replaces all rows. The whole input is collected before clear runs, so if a row is rejected
     * the existing rows stay as they were.
     */
    public B rows(final Iterable<T> rows) {
        final List<T> validRows = StreamSupport.stream(Check.notNull(rows, "rows").spliterator(), false)
                .peek(row -> Check.notNull(row, "row")) // NB: make sure rows are not null
                .collect(Collectors.toList());

        this.rows.clear();
        this.rows.addAll(validRows);

        return self();
    }
    //endregion
}
