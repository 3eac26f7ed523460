/*
 * Checks bus messages that one application publishes and others receive through the test gateway.
 * It covers topic, routing key and target application filters, closing a subscription, and a
 * handler that throws. The subscribe helper turns each event into the text "data from application"
 * and adds it to a queue. InteropTest's next takes from that queue with a 10 s wait, and the final
 * emptiness checks prove that no extra copies arrived.
 */
package com.ixrevel.glue;

import com.ixrevel.glue.core.bus.BusMessageHandler;
import com.ixrevel.glue.core.bus.MessageOptions;
import com.ixrevel.glue.core.bus.Subscription;
import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static com.ixrevel.glue.InteropTest.get;
import static com.ixrevel.glue.InteropTest.next;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Bus messages published by one application and received by others. */
class BusTest {

    /** Each message as "data from application". */
    static Subscription subscribe(Glue glue, String topic, MessageOptions options, BlockingQueue<String> to) throws Exception {
        // The handler reads the publisher's application name from the event's source map, and the
        // data prints as the map, for example {x=1}.
        return get(glue.bus().subscribe(topic, BusMessageHandler.<Map<String, Object>>event(e ->
                to.add(e.getData() + " from " + e.getSource().get("application"))), options));
    }

    @Test
    void deliversByTopicRoutingKeyAndTargetUntilClosed() throws Exception {
        try (TestGateway gw = new TestGateway()) {
            Glue a = gw.app("a"), b = gw.app("b"), c = gw.app("c");
            BlockingQueue<String> all = new LinkedBlockingQueue<>(), keyed = new LinkedBlockingQueue<>(), atC = new LinkedBlockingQueue<>();
            // Only plain is kept, so it can be closed later. The other subscriptions live until
            // the gateway is closed at the end of the try block.
            Subscription plain = subscribe(b, "t", MessageOptions.EMPTY, all);
            subscribe(b, "t", MessageOptions.forRoutingKey("k"), keyed);
            subscribe(c, "t", MessageOptions.EMPTY, atC);
            subscribe(c, "other", MessageOptions.EMPTY, atC);

            get(a.bus().publish("t", Map.of("x", 1)));
            // An unkeyed publish on "t" reaches b's plain subscription and c's, but not the
            // subscription keyed to "k". c's subscription to "other" adds nothing.
            assertEquals("{x=1} from a", next(all));
            assertEquals("{x=1} from a", next(atC));
            get(a.bus().publish("t", Map.of("x", 2), MessageOptions.builder().withTargetApplication("c").build()));
            // The message is targeted at c, so b's plain subscription must not get it. The
            // emptiness check at the end fails if it did.
            assertEquals("{x=2} from a", next(atC));
            get(a.bus().publish("t", Map.of("x", 3), MessageOptions.forRoutingKey("k")));
            // A keyed publish reaches the keyed subscriber as well as both unkeyed subscribers of
            // the topic.
            assertEquals("{x=3} from a", next(keyed));
            assertEquals("{x=3} from a", next(all));
            assertEquals("{x=3} from a", next(atC));

            get(plain.closeAsync());
            get(a.bus().publish("t", Map.of("x", 4), MessageOptions.forRoutingKey("k")));
            // After plain is closed, only b's keyed subscription and c's subscription still
            // receive the message.
            assertEquals("{x=4} from a", next(keyed));
            assertEquals("{x=4} from a", next(atC));
            // Any delivery left over in a queue fails here, and the message shows the contents of
            // all three queues.
            assertTrue(all.isEmpty() && keyed.isEmpty() && atC.isEmpty(), all + " " + keyed + " " + atC);
        }
    }

    @Test
    void subscriberTargetKeepsOnlyThatPublishersMessages() throws Exception {
        try (TestGateway gw = new TestGateway()) {
            Glue a = gw.app("a"), b = gw.app("b"), c = gw.app("c");
            BlockingQueue<String> fromB = new LinkedBlockingQueue<>(), all = new LinkedBlockingQueue<>();
            // A target application set on the subscriber's side limits what that subscription
            // receives to messages from b.
            subscribe(c, "t", MessageOptions.builder().withTargetApplication("b").build(), fromB);
            subscribe(c, "t", MessageOptions.EMPTY, all);
            get(a.bus().publish("t", Map.of("x", 1)));
            // a's message reaches only the unfiltered subscription.
            assertEquals("{x=1} from a", next(all));
            get(b.bus().publish("t", Map.of("x", 2)));
            assertEquals("{x=2} from b", next(fromB));
            // fromB must hold neither a's message nor a second copy of b's.
            assertTrue(fromB.isEmpty(), fromB.toString());
        }
    }

    @Test
    void aHandlerThatThrowsGetsTheNextMessage() throws Exception {
        try (TestGateway gw = new TestGateway()) {
            Glue a = gw.app("a"), b = gw.app("b");
            BlockingQueue<Object> got = new LinkedBlockingQueue<>();
            get(b.bus().subscribe("t", (BusMessageHandler.Data<Map<String, Object>>) data -> {
                // The data is queued before the throw, so each delivery is seen even though the
                // handler fails.
                got.add(data);
                throw new IllegalStateException("handler fails");
            }));
            get(a.bus().publish("t", Map.of("x", 1)));
            assertEquals(Map.of("x", 1), next(got));
            get(a.bus().publish("t", Map.of("x", 2)));
            // The second message still arrives, which shows the earlier exception did not end the
            // subscription.
            assertEquals(Map.of("x", 2), next(got));
        }
    }
}
