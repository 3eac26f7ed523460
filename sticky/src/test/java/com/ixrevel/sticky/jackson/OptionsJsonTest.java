/*
 * Serializes Options to JSON, compares the result with an exact expected tree, then reads it back
 * and serializes it again. It covers a screen placement, a canvas placement, and how enum sets are
 * written. The expected text shows the mapping: enum values in lower camel case, sticky under
 * isSticky, StandardButtons as an integer, and a placement with no type property.
 */
package com.ixrevel.sticky.jackson;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixrevel.sticky.config.Bounds;
import com.ixrevel.sticky.config.CanvasPlacement;
import com.ixrevel.sticky.config.Options;
import com.ixrevel.sticky.config.Placement;
import com.ixrevel.sticky.config.RestoreOptions;
import com.ixrevel.sticky.config.ScreenPlacement;
import com.ixrevel.sticky.config.StandardButtons;
import com.ixrevel.sticky.config.WindowState;
import com.ixrevel.sticky.config.WindowType;
import org.junit.jupiter.api.Test;

import java.util.EnumSet;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class OptionsJsonTest {
    private final JsonFactory json = new JsonFactory();

    private static void assertJson(String expected, String actual) throws Exception {
        ObjectMapper m = new ObjectMapper();
        // Single quotes in the expected text become double quotes, so an expected value cannot
        // contain an apostrophe. The trees are compared, so key order and whitespace do not
        // matter. The actual text is shown on failure.
        assertEquals(m.readTree(expected.replace('\'', '"')), m.readTree(actual), actual);
    }

    @Test
    void screenPlacementOptionsRoundTrip() throws Exception {
        ScreenPlacement placement = new ScreenPlacement.Builder().withBounds(new Bounds(0, 2, 300, 400))
                .withRelativeToEdge(Placement.Edge.BOTTOM).withWindowState(WindowState.MAXIMIZED).withVisible(false)
                .withRestoreOptions(new RestoreOptions(true, "g", 2)).build();
        Options options = Options.builder().withId("w1").withTitle("T").withShowLink(true).withLinkId("Red")
                .withWindowType(WindowType.TAB).withSticky(false).withConfiguredSticky(true)
                .withStandardButtons(EnumSet.of(StandardButtons.CLOSE, StandardButtons.LOCK_UNLOCK))
                .withPlacement(placement).withAlwaysOnTop(true).build();

        String text = json.serialize(options);
        // The expected tree has no left key for Bounds(0, 2, …), no property for defaults left
        // unset, and isSelected and isActive true although the builder never set them. The button
        // set {CLOSE, LOCK_UNLOCK} is written as 33.
        assertJson("{'id':'w1','title':'T','showLink':true,'linkId':'Red','type':'tab','isSticky':false,"
                + "'configuredSticky':true,'standardButtons':33,'alwaysOnTop':true,'placement':{"
                + "'bounds':{'top':2,'width':300,'height':400},'relativeToEdge':'bottom','state':'maximized',"
                + "'isVisible':false,'isSelected':true,'isActive':true,"
                + "'restoreOptions':{'skipOffset':true,'groupId':'g','groupZOrder':2}}}", text);

        Options back = json.deserialize(text, Options.class);
        assertEquals(placement, back.getPlacement());
        assertEquals(EnumSet.of(StandardButtons.CLOSE, StandardButtons.LOCK_UNLOCK), back.getStandardButtons());
        // withSticky(false) wins over configuredSticky true, and it survives the round trip.
        assertFalse(back.isSticky());
        assertJson(text, json.serialize(back));
    }

    @Test
    void canvasPlacementOptionsRoundTrip() throws Exception {
        Options options = Options.builder().withId("w2").withStandardButtons(EnumSet.noneOf(StandardButtons.class))
                .withPlacement(new CanvasPlacement("c", 1, 2, "tg", "tt", 3, true)).build();

        String text = json.serialize(options);
        // With only an id, buttons and a placement set, the type comes out as flat and isSticky as
        // true. The null title is left out, and an empty button set is written as 0 rather than
        // omitted.
        assertJson("{'id':'w2','type':'flat','isSticky':true,'standardButtons':0,'placement':{'canvasId':'c',"
                + "'lane':1,'positionInLane':2,'tabGroupId':'tg','tabTitle':'tt','tabIndex':3,'selected':true}}", text);

        Options back = json.deserialize(text, Options.class);
        // The reader picks CanvasPlacement here because the placement object has a canvasId.
        CanvasPlacement placement = assertInstanceOf(CanvasPlacement.class, back.getPlacement());
        assertEquals("tg", placement.getTabGroupId());
        assertTrue(back.getStandardButtons().isEmpty());
        assertJson(text, json.serialize(back));
    }

    @Test
    void onlyFlagsEnumSetsAreMasksAndUnknownBitsReadAsNone() throws Exception {
        // A mask of 256 reads back as an empty set rather than raising an error.
        assertTrue(json.deserialize("{\"id\":\"w3\",\"standardButtons\":256}", Options.class).getStandardButtons().isEmpty());
        // An EnumSet of Placement.Edge is not written as a number. It becomes a JSON array of
        // lower-case names.
        assertJson("{'edges':['bottom']}", json.serialize(Map.of("edges", EnumSet.of(Placement.Edge.BOTTOM))));
    }
}
