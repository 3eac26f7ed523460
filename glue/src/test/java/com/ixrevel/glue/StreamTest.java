/*
 * One application publishes a stream named Ticks, and others subscribe to it, each writing what it
 * sees as strings on its own queue. publish puts every consumer the producer gains or loses on a
 * queue. A test can therefore take the consumer created by a subscription and act on it directly.
 * The tests cover sends to everyone, to a branch and to one consumer, completion of send and push
 * stages, and how a rejection or a close on either side ends a subscription.
 */
package com.ixrevel.glue;

import com.ixrevel.glue.core.AsynchronousCloseable;
import com.ixrevel.glue.core.interop.MethodDefinition;
import com.ixrevel.glue.core.interop.ServerMethod;
import com.ixrevel.glue.core.interop.stream.publish.StreamConsumer;
import com.ixrevel.glue.core.interop.stream.publish.StreamProducer;
import com.ixrevel.glue.core.interop.stream.publish.StreamSubscriptionRequestHandler;
import com.ixrevel.glue.core.interop.stream.receive.StreamData;
import com.ixrevel.glue.core.interop.stream.receive.StreamSubscriber;
import com.ixrevel.glue.core.interop.stream.receive.StreamSubscription;
import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static com.ixrevel.glue.InteropTest.get;
import static com.ixrevel.glue.InteropTest.next;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A stream published by one application and subscribed to by others. */
class StreamTest {

    /** "open" once subscribed, then items as "data" (public) or "private:data", failures as "failed:reason". */
    static AsynchronousCloseable subscribe(Glue glue, Map<String, Object> arg, BlockingQueue<String> items) throws Exception {
        // Returns the handle from subscribe; closing it ends the subscription from the
        // subscriber's side.
        return get(glue.interop().stream("Ticks", arg)).subscribe(new StreamSubscriber<>() {
            @Override
            public void onSubscribe(StreamSubscription subscription) {
                items.add("open");
            }

            @Override
            public void onData(ServerMethod method, StreamData<Map<String, Object>> data) {
                // Data sent to one consumer arrives marked private and gets a prefix, so tests can
                // tell it from data sent to a branch.
                items.add((data.isPrivate() ? "private:" : "") + data.getData());
            }

            @Override
            public void onFailed(ServerMethod method, String reason) {
                items.add("failed:" + reason);
            }
        });
    }

    /** Accepts on the branch given as argument "branch" (none: the default branch), rejects when "reject" is given. */
    static StreamProducer publish(Glue glue, BlockingQueue<StreamConsumer<Map<String, Object>>> added,
                                  BlockingQueue<StreamConsumer<Map<String, Object>>> removed) throws Exception {
        // reject is checked first, so an argument with both keys is rejected; a branch value that
        // is not a String makes the cast throw.
        StreamSubscriptionRequestHandler<Map<String, Object>> handler = request -> request.getArg().containsKey("reject")
                ? request.reject("not you")
                : request.getArg().containsKey("branch") ? request.acceptOn((String) request.getArg().get("branch")) : request.accept();
        // The handler with both listeners attached is what gets registered, so every added and
        // removed consumer lands on the queues.
        return get(glue.interop().register(MethodDefinition.forName("Ticks"), handler.onAdded(added::add).onRemoved(removed::add)));
    }

    @Test
    void sendsToAllToABranchAndToOneConsumer() throws Exception {
        try (TestGateway gw = new TestGateway()) {
            Glue a = gw.app("a"), b = gw.app("b"), c = gw.app("c");
            BlockingQueue<StreamConsumer<Map<String, Object>>> added = new LinkedBlockingQueue<>();
            StreamProducer producer = publish(b, added, new LinkedBlockingQueue<>());
            BlockingQueue<String> atA = new LinkedBlockingQueue<>(), atC = new LinkedBlockingQueue<>();
            subscribe(a, Map.of(), atA);
            // Each subscription is followed by taking its consumer, so consumerA belongs to a and
            // consumerC to c.
            StreamConsumer<Map<String, Object>> consumerA = next(added);
            subscribe(c, Map.of("branch", "x"), atC);
            StreamConsumer<Map<String, Object>> consumerC = next(added);
            assertEquals("open", next(atA));
            assertEquals("open", next(atC));
            assertEquals("a", consumerA.getCaller().getApplication());
            assertEquals("x", consumerC.getBranch());
            assertEquals(2, producer.getConsumers().size());
            assertTrue(producer.getBranches().containsKey("x"));

            // Without a branch the item goes to both consumers, the one on the default branch and
            // the one on x.
            producer.send(Map.of("n", 1));
            assertEquals("{n=1}", next(atA));
            assertEquals("{n=1}", next(atC));
            // With branch x only c gets the item; the private item is the next one at a, which
            // shows a never received n=2.
            producer.send(Map.of("n", 2), "x");
            assertEquals("{n=2}", next(atC));
            consumerA.send(Map.of("n", 3));
            assertEquals("private:{n=3}", next(atA));
            // c got neither the private item nor anything else.
            assertTrue(atC.isEmpty(), atC.toString());
        }
    }

    @Test
    void sendAndPushStagesCompleteOnceSent() throws Exception {
        try (TestGateway gw = new TestGateway()) {
            Glue a = gw.app("a"), b = gw.app("b");
            BlockingQueue<StreamConsumer<Map<String, Object>>> added = new LinkedBlockingQueue<>();
            StreamProducer producer = publish(b, added, new LinkedBlockingQueue<>());
            BlockingQueue<String> atA = new LinkedBlockingQueue<>();
            subscribe(a, Map.of(), atA);
            next(added);
            assertEquals("open", next(atA));
            get(producer.send(Map.of("n", 1)));
            get(producer.getBranches().get(null).push(Map.of("n", 2)));
            // The default branch is keyed by null in getBranches; both stages were awaited before
            // reading, and the items arrive in send order.
            assertEquals("{n=1}", next(atA));
            assertEquals("{n=2}", next(atA));
        }
    }

    @Test
    void closingTheProducerFailsItsSubscriptions() throws Exception {
        try (TestGateway gw = new TestGateway()) {
            Glue a = gw.app("a"), b = gw.app("b");
            StreamProducer producer = publish(b, new LinkedBlockingQueue<>(), new LinkedBlockingQueue<>());
            BlockingQueue<String> atA = new LinkedBlockingQueue<>();
            subscribe(a, Map.of(), atA);
            assertEquals("open", next(atA));
            get(producer.closeAsync());
            // Closing the producer reaches the subscriber as onFailed rather than as silence.
            assertTrue(next(atA).startsWith("failed:"));
        }
    }

    @Test
    void rejectedOrClosedSubscriptionsEndOnBothSides() throws Exception {
        try (TestGateway gw = new TestGateway()) {
            Glue a = gw.app("a"), b = gw.app("b");
            BlockingQueue<StreamConsumer<Map<String, Object>>> added = new LinkedBlockingQueue<>(), removed = new LinkedBlockingQueue<>();
            publish(b, added, removed);

            BlockingQueue<String> rejected = new LinkedBlockingQueue<>();
            subscribe(a, Map.of("reject", true), rejected);
            String failure = next(rejected);
            // The reason given to reject reaches the subscriber inside the failure text.
            assertTrue(failure.startsWith("failed:") && failure.contains("not you"), failure);

            BlockingQueue<String> first = new LinkedBlockingQueue<>();
            AsynchronousCloseable subscription = subscribe(a, Map.of(), first);
            // The test expects the rejected request to add no consumer, so the next one taken here
            // belongs to this subscription.
            StreamConsumer<Map<String, Object>> consumer = next(added);
            assertEquals("open", next(first));
            get(subscription.closeAsync());
            // A close from the subscriber's side removes that same consumer at the producer.
            assertEquals(consumer, next(removed));

            BlockingQueue<String> second = new LinkedBlockingQueue<>();
            subscribe(a, Map.of(), second);
            assertEquals("open", next(second));
            get(next(added).closeAsync());
            // Closing the consumer from the producer's side reaches the subscriber as a failure.
            assertTrue(next(second).startsWith("failed:"));
            // The first subscription, closed by its own side, gets no failure afterwards.
            assertTrue(first.isEmpty(), first.toString());
        }
    }
}
