package com.ixrevel.stubs.platform;

import com.ixrevel.glue.Glue;
import com.ixrevel.glue.desktop.layouts.Layout;
import com.ixrevel.glue.desktop.layouts.LayoutImportMode;
import com.ixrevel.glue.desktop.layouts.LayoutRestoreOptions;
import com.ixrevel.glue.desktop.layouts.LayoutType;
import com.ixrevel.glue.desktop.layouts.Layouts;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import static com.ixrevel.stubs.platform.IntentsTest.eventually;
import static com.ixrevel.stubs.platform.IntentsTest.get;
import static org.junit.jupiter.api.Assertions.assertEquals;

class LayoutsTest {

    @Test
    void savesListsRestoresExportsImportsAndDeletesLayouts() throws Exception {
        try (StandIns s = new StandIns()) {
            Glue notes = s.app("Notes");
            Layouts layouts = notes.layouts();
            get(layouts.addSaveListener(request -> Map.of("text", "saved with " + request.getLayoutName())));
            eventually(() -> notes.appManager().myInstance().orElse(null));
            eventually(() -> !s.platform.glue().interop().getMethods(m -> m.getDefinition().getName().equals("T42.Layouts.GetState")).isEmpty());
            get(layouts.save(b -> b.name("L1").context(Map.of("desk", 3))));
            Layout saved = eventually(() -> layouts.list().stream().filter(l -> l.getName().equals("L1")).findAny().orElse(null));
            assertEquals(Map.of("text", "saved with L1"), saved.getComponents().get(0).getState());
            assertEquals(Map.of("desk", 3), saved.getContext());

            CompletableFuture<Map<String, Object>> restored = new CompletableFuture<>();
            s.platform.apps().addLauncher("Notes", instance -> CompletableFuture.completedFuture(restored.complete(instance)));
            get(layouts.restore(new LayoutRestoreOptions("L1")));
            assertEquals(Map.of("text", "saved with L1"), get(restored).get("Context"));

            get(layouts.importLayouts(List.of(new Layout("L2", LayoutType.GLOBAL, saved.getComponents(), Map.of())), LayoutImportMode.MERGE));
            assertEquals(Set.of("L1", "L2"), get(layouts.exportLayouts()).stream().map(Layout::getName).collect(Collectors.toSet()));
            get(layouts.delete(LayoutType.GLOBAL, "L1"));
            eventually(() -> layouts.list().stream().map(Layout::getName).collect(Collectors.toSet()).equals(Set.of("L2")));
        }
    }
}
