package com.ixrevel.stubs.platform;

import com.ixrevel.glue.Glue;
import com.ixrevel.glue.core.ReifiedType;
import com.ixrevel.glue.core.interop.InvocationOptions;
import com.ixrevel.glue.core.interop.ServerMethod;
import com.ixrevel.glue.internal.excel.ShowGridOptionsBuilder;
import com.ixrevel.glue.internal.excel.WindowState;
import com.ixrevel.glue.office.spreadsheets.ColumnOptions;
import com.ixrevel.glue.office.spreadsheets.Sheet;
import com.ixrevel.glue.office.spreadsheets.SheetOptions;
import com.ixrevel.glue.office.spreadsheets.ValidationError;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class OfficeTest {

    static StandIns standIns;

    @BeforeAll
    static void start() throws Exception {
        standIns = new StandIns();
    }

    @AfterAll
    static void stop() throws Exception {
        standIns.close();
    }

    @Test
    void composesEmail() throws Exception {
        standIns.app("mailer").outlook().compose(m -> m.to("a@b.c", "d@e.f").cc("g@h.i").subject("S").body("<p>B</p>"))
            .toCompletableFuture().get(30, SECONDS);
        Map<String, Object> item = standIns.outlook.shown().get(0);
        assertEquals(List.of("a@b.c", "d@e.f"), item.get("to"));
        assertEquals(List.of("g@h.i"), item.get("cc"));
        assertEquals("S", item.get("subject"));
        assertEquals("<p>B</p>", item.get("bodyHtml"));
    }

    @Test
    void showsGridAndValidatesEdits() throws Exception {
        Sheet<Map<String, Object>> sheet = open("grid", c -> c.workbook("Book1").worksheet("Prices")
            .column("sym", "Symbol").column("px", ColumnOptions.builder("Price").width(12)).row(Map.of("sym", "A", "px", 1)));
        sheet.changeData(r -> r.row(Map.of("sym", "B", "px", 2))).toCompletableFuture().get(10, SECONDS);
        sheet.changeColumns(c -> c.column("qty", "Qty")).toCompletableFuture().get(10, SECONDS);
        ExcelStandIn.Grid grid = grid("Book1");
        assertEquals(List.of("sym", "px", "qty"), grid.columns.stream().map(c -> c.get("name")).toList());
        assertEquals(List.of(Arrays.asList("A", 1, null), Arrays.asList("B", 2, null)), grid.rows);
        assertEquals("Prices", grid.worksheet);

        List<Iterable<Map<String, Object>>> changes = new ArrayList<>();
        sheet.onChange(change -> {
            changes.add(change.data());
            return CompletableFuture.completedFuture(List.of(ValidationError.at(1, 1).withDescription("too high").build()));
        });
        List<Map<String, Object>> errors = standIns.excel.edit(grid.cookie, 1, "px", 99).toCompletableFuture().get(10, SECONDS);
        assertEquals(List.of(Map.of("sym", "A", "px", 1), Map.of("sym", "B", "px", 99)), changes.get(0));
        assertEquals(List.of(Map.of("row", 1, "column", 1, "description", "too high")), errors);

        sheet.closeAsync().toCompletableFuture().get(10, SECONDS);
        Map<String, Object> edit = Map.of("cookie", grid.cookie, "row", 0, "column", "px", "value", 5); // as the README plays it
        assertEquals(Map.of("errors", List.of()), standIns.app("player").interop().invoke("ExcelStandIn.Edit", edit)
            .toCompletableFuture().get(10, SECONDS).getReturned().orElseThrow());
        assertEquals(1, changes.size());
    }

    @Test
    void editsAnAddedColumnAndKeepsIt() throws Exception {
        Sheet<Map<String, Object>> sheet = open("grid3", c -> c.workbook("Book3").column("a", "A").row(Map.of("a", 1)));
        sheet.changeColumns(c -> c.column("b", "B")).toCompletableFuture().get(10, SECONDS);
        List<Iterable<Map<String, Object>>> changes = new ArrayList<>();
        sheet.onChange(change -> {
            changes.add(change.data());
            return CompletableFuture.completedFuture(List.of());
        });
        standIns.excel.edit(grid("Book3").cookie, 0, "b", 2).toCompletableFuture().get(10, SECONDS);
        assertEquals(List.of(Map.of("a", 1, "b", 2)), changes.get(0));
        sheet.changeData(r -> r.row(Map.of("a", 3))).toCompletableFuture().get(10, SECONDS);
        assertEquals(List.of("a", "b"), grid("Book3").columns.stream().map(c -> c.get("name")).toList());
    }

    @Test
    void mergesARowInsertedAboveTheShownOnes() throws Exception {
        Sheet<Map<String, Object>> sheet = open("grid4", c -> c.workbook("Book4").column("a", "A").row(Map.of("a", 1)));
        List<Iterable<Map<String, Object>>> changes = new ArrayList<>();
        sheet.onChange(change -> {
            changes.add(change.data());
            return CompletableFuture.completedFuture(List.of());
        });
        // Excel's delta lists the kept row (now second) before the row inserted above it
        ExcelStandIn.Grid grid = grid("Book4");
        Glue excel = standIns.app("excel-user");
        Collection<ServerMethod> validate = excel.interop().methods(m -> m.getDefinition().getName().equals(grid.method)
            && m.getInstance().equals(grid.owner), Duration.ofSeconds(10)).toCompletableFuture().get(10, SECONDS);
        excel.interop().invoke(validate, Map.of("cookie", grid.cookie, "workbook", "Book4", "worksheet", "Sheet1", "columnsAsJSON", "[\"A\"]",
                "dataAsJSON", "[{\"action\":\"unchanged\",\"row\":[1],\"rowBeforeIndex\":1,\"rowAfterIndex\":2},"
                    + "{\"action\":\"inserted\",\"row\":[0],\"rowAfterIndex\":1}]"),
            InvocationOptions.builder().build(), ReifiedType.OBJECT_MAP).toCompletableFuture().get(10, SECONDS);
        assertEquals(List.of(Map.of("a", 0), Map.of("a", 1)), changes.get(0));
    }

    @Test
    void sendsGridWindowAsItsValueOnlyWhenSet() throws Exception {
        open("grid2", c -> ((ShowGridOptionsBuilder<Map<String, Object>, ?>) c).window(WindowState.MAX).workbook("Book2").column("a", "A"));
        assertEquals("max", grid("Book2").window);
        open("grid5", c -> c.workbook("Book5").column("a", "A"));
        assertFalse(grid("Book5").options.contains("window"));
    }

    /** An application that waits for Excel's availability (excel().status), then creates and opens a sheet. */
    private static Sheet<Map<String, Object>> open(String app, Consumer<SheetOptions.Builder<Map<String, Object>, ?>> config) throws Exception {
        Glue glue = standIns.app(app);
        CompletableFuture<Boolean> available = new CompletableFuture<>();
        glue.excel().status(a -> {
            if (a) {
                available.complete(true);
            }
        });
        available.get(30, SECONDS);
        Sheet<Map<String, Object>> sheet = glue.excel().create(config).toCompletableFuture().get(10, SECONDS);
        sheet.open().toCompletableFuture().get(10, SECONDS);
        return sheet;
    }

    private static ExcelStandIn.Grid grid(String workbook) {
        return standIns.excel.grids().values().stream().filter(g -> workbook.equals(g.workbook)).findFirst().orElseThrow();
    }
}
