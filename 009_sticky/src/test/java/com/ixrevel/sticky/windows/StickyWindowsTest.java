package com.ixrevel.sticky.windows;

import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StickyWindowsTest {

    @Test
    void supportsOnlyWindowsOfARegisteredToolkit() throws Exception {
        // A Stage cannot be constructed without a running JavaFX toolkit (a display), so one is
        // allocated without running its constructor; supports() looks only at the class.
        Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
        Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Object stage = unsafeClass.getMethod("allocateInstance", Class.class).invoke(theUnsafe.get(null), Stage.class);

        assertTrue(StickyWindows.supports(stage));
        assertFalse(StickyWindows.supports("not a window"));
    }
}
