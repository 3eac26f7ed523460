package com.ixrevel.stubs.platform;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixrevel.glue.Glue;
import com.ixrevel.glue.core.ReifiedType;
import com.ixrevel.glue.core.interop.Instance;
import com.ixrevel.glue.core.interop.InvocationOptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for Excel with its grid add-in: a peer of its own on the gateway (application "Excel").
 * {@code T42.ExcelPad.ShowGrid} keeps the grid it is sent under its cookie (columns, rows, workbook and sheet, the
 * application's validation method and the application instance that asked) and answers success. A user's edit of a
 * kept grid is played with {@link #edit}: it sends every row of the grid, the edited one as "modified", to that
 * validation method on that instance, and keeps (in {@link Grid#errors}) and logs the validation errors it gets back.
 * Over the gateway the edit is played by invoking {@code ExcelStandIn.Edit {cookie, row, column, value}} → {errors}.
 */
@SuppressWarnings("unchecked")
public final class ExcelStandIn implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(ExcelStandIn.class);
    private static final ObjectMapper json = new ObjectMapper();
    private final Glue glue;
    private final Map<String, Grid> grids = new ConcurrentHashMap<>();

    /** A grid as last shown, with the user's edits since. */
    public static final class Grid {
        public final String cookie;
        public final String workbook;
        public final String worksheet;
        public final String method;
        public final Instance owner;
        /** The window option as sent (null when absent). */
        public final Object window;
        /** The names of the options sent (an unset option is left out). */
        public final Set<String> options;
        /** The columns as sent: {name, text, width}. */
        public final List<Map<String, Object>> columns;
        /** The rows' cells, in column order. */
        public final List<List<Object>> rows;
        /** The errors answered to the last edit: {row, column, description, foregroundColor?, backgroundColor?}. */
        public volatile List<Map<String, Object>> errors = List.of();

        private Grid(Map<String, Object> arg, Instance owner) {
            cookie = Objects.requireNonNull((String) arg.get("cookie"), "cookie");
            workbook = (String) arg.get("workbook");
            worksheet = (String) arg.get("dataWorksheet");
            method = (String) arg.get("glueMethod");
            this.owner = owner;
            window = arg.get("window");
            options = Set.copyOf(arg.keySet());
            columns = read((String) arg.get("columnsAsJSON"));
            rows = new ArrayList<>();
            for (Map<String, Object> row : ExcelStandIn.<List<Map<String, Object>>>read((String) arg.get("dataAsJSON"))) {
                rows.add(new ArrayList<>((List<Object>) row.get("data")));
            }
        }
    }

    private ExcelStandIn(Glue glue) {
        this.glue = glue;
    }

    /** Connects to the gateway and returns once its methods are registered. */
    public static ExcelStandIn start(URI gateway) {
        ExcelStandIn excel = new ExcelStandIn(Platform.connect(gateway, "Excel"));
        excel.glue.interop().<Map<String, Object>, Map<String, Object>>register("T42.ExcelPad.ShowGrid", (arg, caller) -> {
            Grid grid = new Grid(arg, caller);
            excel.grids.put(grid.cookie, grid);
            log.info("grid {} shown in {}/{} for {} (validated by {}): columns {}, rows {}", grid.cookie, grid.workbook,
                grid.worksheet, caller.getApplication(), grid.method, grid.columns, grid.rows);
            return Map.of("result", write(Map.of("success", true)));
        }).toCompletableFuture().join();
        // the same edit played over the gateway (for the stand-in started by the README command)
        excel.glue.interop().<Map<String, Object>, Map<String, Object>>registerAsync("ExcelStandIn.Edit", (arg, caller) ->
            excel.edit((String) arg.get("cookie"), ((Number) arg.get("row")).intValue(), (String) arg.get("column"), arg.get("value"))
                .thenApply(errors -> Map.of("errors", errors))).toCompletableFuture().join();
        return excel;
    }

    /** The kept grids by cookie. */
    public Map<String, Grid> grids() {
        return Collections.unmodifiableMap(grids);
    }

    /**
     * Plays a user's edit: the cell of column {@code column} (a column's name as sent) in row {@code row} (0-based) of
     * the kept grid {@code cookie} becomes {@code value}. Completes with the errors the application's validation method
     * answers (empty when the edit is valid); they are also kept in the grid and logged.
     */
    public CompletionStage<List<Map<String, Object>>> edit(String cookie, int row, String column, Object value) {
        Grid grid = Objects.requireNonNull(grids.get(cookie), () -> "no grid " + cookie);
        List<Object> headers = new ArrayList<>();
        int index = -1;
        for (Map<String, Object> c : grid.columns) {
            index = column.equals(c.get("name")) ? headers.size() : index;
            headers.add(c.get("text"));
        }
        if (index < 0) {
            throw new IllegalArgumentException("no column " + column + " in grid " + cookie);
        }
        List<Object> edited = grid.rows.get(row);
        while (edited.size() <= index) {
            edited.add(null);
        }
        edited.set(index, value);
        // a modified row goes as {"<column position>": cell} (empty cells left out), the others as their cells
        Map<String, Object> cells = new LinkedHashMap<>();
        for (int j = 0; j < edited.size(); j++) {
            if (edited.get(j) != null) {
                cells.put(String.valueOf(j), edited.get(j));
            }
        }
        List<Map<String, Object>> deltas = new ArrayList<>();
        for (int i = 0; i < grid.rows.size(); i++) {
            Map<String, Object> delta = new LinkedHashMap<>();
            delta.put("action", i == row ? "modified" : "unchanged");
            delta.put("row", i == row ? cells : grid.rows.get(i));
            delta.put("rowBeforeIndex", i + 1);
            delta.put("rowAfterIndex", i + 1);
            deltas.add(delta);
        }
        Map<String, Object> args = new LinkedHashMap<>();
        args.put("cookie", cookie);
        args.put("workbook", grid.workbook);
        args.put("worksheet", grid.worksheet);
        args.put("columnsAsJSON", write(headers));
        args.put("dataAsJSON", write(deltas));
        return glue.interop().methods(m -> m.getDefinition().getName().equals(grid.method) && m.getInstance().equals(grid.owner), Duration.ZERO)
            .thenCompose(methods -> glue.interop().invoke(methods, args,
                InvocationOptions.builder().invocationTimeout(Duration.ofSeconds(30)).build(), ReifiedType.OBJECT_MAP))
            .thenApply(result -> {
                if (!result.getStatus().isSuccess()) {
                    throw new IllegalStateException("validation of grid " + cookie + " failed: " + result.getStatus().message().orElse(""));
                }
                Map<String, Object> answer = result.getReturned().orElse(Map.of());
                grid.errors = Boolean.FALSE.equals(answer.get("isValid")) ? read((String) answer.get("errorsAsJSON")) : List.of();
                log.info("grid {} row {} {} = {}: {}", cookie, row, column, value, grid.errors.isEmpty() ? "valid" : "errors " + grid.errors);
                return grid.errors;
            });
    }

    private static <T> T read(String text) {
        try {
            return (T) json.readValue(text, Object.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String write(Object value) {
        try {
            return json.writeValueAsString(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void close() {
        glue.closeAsync().toCompletableFuture().join();
    }
}
