/*
 * Feeds handshake bytes to HandshakeParser in pieces. parse returns true once a whole JSON object
 * has been read and leaves any following bytes in the buffer. getHandshake then yields that
 * object, or throws when a size or time limit was passed.
 */
package com.ixrevel.glue.internal.gateway.dvc;

import com.fasterxml.jackson.databind.json.JsonMapper;
import com.ixrevel.glue.internal.env.RunningInstanceData;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

/** The desktop's handshake read off the virtual channel, and the gateway URL and user name it yields. */
class HandshakeParserTest {

    private static ByteBuffer bytes(String text) {
        return ByteBuffer.wrap(text.getBytes(UTF_8));
    }

    @Test
    void handshakeYieldsGatewayUrlAndUserName() throws Exception {
        // The note value holds an escaped quote and braces, so the parser must follow strings and
        // escapes, not just count braces.
        ByteBuffer data = bytes("{\"gwURL\":\"ws://127.0.0.1:8385/gws\",\"note\":\"a \\\" } {\",\"pid\":7,"
                + "\"auth\":{\"type\":\"win\",\"userName\":\"u1\"},\"protocols\":[\"p\"],}GET /");
        HandshakeParser parser = new HandshakeParser();
        // slice gives the first 46 bytes without moving data's position, so the next call resumes
        // right there.
        assertFalse(parser.parse(data.slice().limit(46)));
        data.position(46); // split after the backslash inside "note"
        assertTrue(parser.parse(data));
        // Bytes after the closing brace stay unread in the buffer.
        assertEquals("GET /", UTF_8.decode(data).toString());

        // Reads DvcServer's private mapper so the handshake is parsed with the same settings the
        // server uses.
        Field mapper = DvcServer.class.getDeclaredField("mapper");
        mapper.setAccessible(true);
        RunningInstanceData instance = ((JsonMapper) mapper.get(new DvcServer())).readValue(parser.getHandshake(), RunningInstanceData.class);
        assertEquals("ws://127.0.0.1:8385/gws", instance.getGwURL());
        assertEquals("u1", instance.getAuth().getUserName());
    }

    @Test
    void sizeAndTimeLimitsEndTheHandshakeWithAnError() {
        HandshakeParser big = new HandshakeParser();
        big.expectMaxSize(4);
        assertFalse(big.parse(bytes("{\"a\":")));
        // parse still reports the end of the object; the size limit shows only when getHandshake
        // throws.
        assertTrue(big.parse(bytes("1}")));
        assertThrows(DvcException.class, big::getHandshake);

        long[] now = {0};
        HandshakeParser slow = new HandshakeParser();
        slow.setTimeSupplier(() -> now[0]);
        slow.expectTimeout(100);
        assertFalse(slow.parse(bytes("{")));
        // Time 101 is past the limit of 100 set above.
        now[0] = 101;
        assertTrue(slow.parse(bytes("}")));
        assertThrows(DvcException.class, slow::getHandshake);
    }
}
