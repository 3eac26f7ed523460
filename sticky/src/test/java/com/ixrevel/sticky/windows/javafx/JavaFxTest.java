/*
 * Checks that JavaFx.getHwnd gives a non-zero native handle for a stage that was shown once and is
 * now hidden.
 */
package com.ixrevel.sticky.windows.javafx;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNotEquals;

class JavaFxTest {
    @Test
    void aStageShownBeforeAndNowHiddenGivesItsHandle() throws Exception {
        // Platform.startup starts the JavaFX runtime and may be called only once per JVM.
        Platform.startup(() -> { });
        CompletableFuture<Long> handle = new CompletableFuture<>();
        // The stage must be built and shown on the FX application thread, so the result comes back
        // through the future.
        Platform.runLater(() -> {
            try {
                Stage stage = new Stage();
                stage.show();
                stage.hide();
                handle.complete(JavaFx.getHwnd(stage));
                stage.close();
            } catch (RuntimeException e) {
                handle.completeExceptionally(e);
            }
        });
        // The test waits up to 20 seconds; a timeout or an exception from the FX thread fails it.
        assertNotEquals(0L, handle.get(20, TimeUnit.SECONDS));
    }
}
