/*
 * Checks the JSON bodies that MessageFactory builds for window messages. Each body carries the
 * local id, the application id given to ApplicationData, and only the data that the message
 * changes. Expected text uses single quotes and is compared as a parsed tree.
 */
package com.ixrevel.sticky.windows;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixrevel.sticky.config.Bounds;
import com.ixrevel.sticky.config.Options;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MessageFactoryTest {
    private final MessageFactory factory = new MessageFactory(new ApplicationData("app"));

    private static void assertJson(String expected, String actual) throws Exception {
        ObjectMapper m = new ObjectMapper();
        assertEquals(m.readTree(expected.replace('\'', '"')), m.readTree(actual), actual);
    }

    @Test
    void windowMessages() throws Exception {
        assertJson("{'localId':'1_0','applicationId':'app','handle':77,"
                   + "'options':{'id':'w','type':'flat','isSticky':true,'standardButtons':60}}",
                   factory.createAddWindowData("1_0", 77, null, Options.builder().withId("w").build()));
        // Unlike the zero left in OptionsJsonTest, a left of 1 is written out.
        assertJson("{'localId':'1_0','applicationId':'app','bounds':{'left':1,'top':2,'width':3,'height':4}}",
                   factory.createChangeWindowBoundsData("1_0", new Bounds(1, 2, 3, 4)));
        assertJson("{'localId':'1_0','applicationId':'app','title':'T'}",
                   factory.createChangeWindowTitleData("1_0", "T"));
        assertJson("{'localId':'1_0','applicationId':'app','isVisible':false}",
                   factory.createChangeWindowVisibilityData("1_0", false));
        assertJson("{'localId':'1_0','applicationId':'app','linkId':'Red'}",
                   factory.createChangeWindowLinkIdData("1_0", "Red"));
    }
}
