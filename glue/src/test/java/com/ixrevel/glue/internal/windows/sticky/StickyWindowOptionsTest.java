/*
 * Applies a builder action over options taken from a starting context, turns the result into
 * WINDOW_ADDED data with MessageFactory, and compares that JSON with the expected JSON. The tests
 * check which values the builder overrides and which are kept from the starting options. They also
 * check how the on-top state maps to placement onTop and alwaysOnTop.
 */
package com.ixrevel.glue.internal.windows.sticky;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixrevel.glue.desktop.windows.WindowButtons;
import com.ixrevel.glue.desktop.windows.WindowHandle;
import com.ixrevel.glue.desktop.windows.WindowMode;
import com.ixrevel.glue.desktop.windows.WindowOnTopState;
import com.ixrevel.glue.internal.env.StartingContext;
import com.ixrevel.sticky.config.Bounds;
import com.ixrevel.sticky.config.Options;
import com.ixrevel.sticky.config.ScreenPlacement;
import com.ixrevel.sticky.windows.ApplicationData;
import com.ixrevel.sticky.windows.MessageFactory;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The WINDOW_ADDED payload the sticky manager sends for window options over the starting context's options. */
class StickyWindowOptionsTest {
    /**
     * The application id 4321 is the prefix of the local id and the applicationId in the expected
     * JSON.
     */
    private final MessageFactory messages = new MessageFactory(new ApplicationData("4321"));

    private String added(Options swOptions, java.util.function.Consumer<StickyWindowManager.StickyOptionsBuilder<?>> action) {
        // null options mean no starting context at all, not a context without options.
        StartingContext context = swOptions == null ? null : new StartingContext(null, swOptions, null, null, null);
        // The registrar gets window handle 42 and hands its builder to the action; the cast
        // exposes the sticky builder methods.
        Options options = new StickyWindowRegistrar(WindowHandle.of(new Object(), 42L), context).processStickyOptions(b -> action.accept((StickyWindowManager.StickyOptionsBuilder<?>) b));
        return messages.createAddWindowData("4321_0", 42L, null, options);
    }

    private static void assertJson(String expected, String actual) throws Exception {
        // Single quotes are swapped for double quotes so expected text reads easily; comparing
        // trees ignores field order and spacing, and the actual text is the failure message.
        assertEquals(JSON.readTree(expected.replace('\'', '"')), JSON.readTree(actual), actual);
    }

    private static final ObjectMapper JSON = new ObjectMapper();

    @Test
    void windowOptionsOverrideStartingOptions() throws Exception {
        Options start = Options.builder().withId("w1").withTitle("Start").withPlacement(
                new ScreenPlacement.Builder().withBounds(new Bounds(1, 2, 300, 400)).build()).build();
        // Title, channel, mode, on-top state and buttons come from the builder, while id and
        // bounds are kept from the starting options; ALWAYS sets both alwaysOnTop and placement
        // onTop.
        assertJson("{'localId':'4321_0','applicationId':'4321','handle':42,'options':{'id':'w1','title':'T','showLink':true,"
                + "'linkId':'Red','type':'flat','isSticky':true,'standardButtons':40,'alwaysOnTop':true,'placement':{"
                + "'bounds':{'left':1,'top':2,'width':300,'height':400},'relativeToEdge':'right','isVisible':true,"
                + "'isSelected':true,'isActive':true,'onTop':true,'state':'normal'}}}",
                added(start, b -> b.title("T").channel("Red").mode(WindowMode.FLAT).onTopState(WindowOnTopState.ALWAYS)
                        .windowButtons(WindowButtons.builder().allowClose(true).allowMinimize(true).build())));
    }

    @Test
    void onTopStateFollowsStartingOptionsUnlessSet() throws Exception {
        Options onTop = Options.builder().withId("w2").withTitle("S").withShowLink(true)
                .withPlacement(new ScreenPlacement.Builder().withOnTop(true).build()).build();
        // disableChannel turns showLink off although the starting options turned it on; onTop
        // stays true from them and alwaysOnTop is false.
        JsonNode yes = JSON.readTree(added(onTop, b -> b.disableChannel())).get("options");
        assertEquals(List.of(true, false, false), List.of(yes.at("/placement/onTop").asBoolean(),
                yes.path("alwaysOnTop").asBoolean(), yes.path("showLink").asBoolean()), yes.toString());
        // Setting NO still leaves placement onTop true, as the starting options have it.
        JsonNode no = JSON.readTree(added(onTop, b -> b.onTopState(WindowOnTopState.NO))).get("options");
        assertEquals(true, no.at("/placement/onTop").asBoolean(), no.toString());
        // Without a starting context, YES sets placement onTop but not alwaysOnTop.
        JsonNode none = JSON.readTree(added(null, b -> b.title("N").onTopState(WindowOnTopState.YES))).get("options");
        assertEquals(List.of(true, false), List.of(none.at("/placement/onTop").asBoolean(), none.path("alwaysOnTop").asBoolean()), none.toString());
    }
}
