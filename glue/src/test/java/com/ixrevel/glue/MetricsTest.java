/*
 * Checks metrics that applications publish to the test gateway. A feature metric must be kept with
 * its object type and value, and close must finish while a click event cannot yet be published.
 * Clicks in a Swing window must be published by default and not when click streaming is off. The
 * kept helper polls the gateway's recorded metrics peers until one from the named application
 * holds a value under the metric path. Lookups then use JSON Pointer, where each "/" in a metric
 * name is escaped as "~1".
 */
package com.ixrevel.glue;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

class MetricsTest {

    /**
     * Metric paths, used as keys in a peer's defined and values objects.
     */
    static final String FEATURES = "/App/reporting/features", CLICKS = "/ClickStream/LastAwtEvent";

    /** What the gateway kept from the application's metrics peer once it has a value of the metric. */
    static JsonNode kept(TestGateway gw, String application, String metric) throws InterruptedException {
        // Up to 100 polls 100 ms apart, about 10 s, before failing with everything the gateway
        // kept.
        for (int i = 0; i < 100; i++, Thread.sleep(100)) {
            for (JsonNode peer : gw.gateway.metrics()) {
                // path returns a missing node rather than null, so a peer without application or
                // values is skipped instead of throwing.
                if (peer.path("application").asText().equals(application) && peer.path("values").has(metric)) {
                    return peer;
                }
            }
        }
        // fail always throws; the return only supplies the JsonNode result the compiler needs.
        return fail(application + " published no " + metric + ": " + gw.gateway.metrics());
    }

    @Test
    void featureMetricReachesTheGateway() throws Exception {
        try (TestGateway gw = new TestGateway()) {
            gw.app("a").metrics().featureMetric("charts", "open", "EURUSD").toCompletableFuture().get(10, SECONDS);
            JsonNode peer = kept(gw, "a", FEATURES);
            // replace turns "/App/reporting/features" into "~1App~1reporting~1features", so at
            // reads that one key instead of nested fields.
            assertEquals("object", peer.at("/defined/" + FEATURES.replace("/", "~1") + "/type").asText());
            JsonNode value = peer.at("/values/" + FEATURES.replace("/", "~1") + "/value");
            // The value carries feature, action and payload in the order they were passed.
            assertEquals("{\"feature\":\"charts\",\"action\":\"open\",\"payload\":\"EURUSD\"}", value.toString());
        }
    }

    @Test
    void closeEndsWhileAClickIsStillUnpublished() throws Exception {
        try (TestGateway gw = new TestGateway()) {
            gw.gateway.stop(); // the click's publish waits for a peer id while close runs
            Glue app = gw.builder("a", "metrics.click-stream = true").build();
            JButton button = new JButton();
            // Sends a synthetic click straight to a button that is never shown: click count 1,
            // button 1.
            button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1));
            // The test passes if close finishes within 10 s despite the pending click.
            app.closeAsync().toCompletableFuture().get(10, SECONDS);
        }
    }

    @Test
    void clicksInASwingWindowArePublishedByDefaultAndNotWhenTurnedOff() throws Exception {
        // Skipped without a display, because Robot moves the real mouse.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display, e.g. xvfb-run");
        try (TestGateway gw = new TestGateway()) {
            Glue on = gw.app("on", "metrics.click-stream = null"); // unset: the default
            Glue off = gw.app("off", "metrics.click-stream = false");
            JFrame frame = new JFrame("Orders");
            JButton buy = new JButton("Buy");
            buy.setName("buy");
            // invokeAndWait builds and shows the frame on the event thread and returns once that
            // is done.
            SwingUtilities.invokeAndWait(() -> {
                frame.add(buy);
                frame.setBounds(50, 50, 200, 100);
                frame.setVisible(true);
            });
            try {
                Robot robot = new Robot();
                // waitForIdle lets the frame appear before the button's screen position is read.
                robot.waitForIdle();
                Point at = buy.getLocationOnScreen();
                // Moves the pointer to the centre of the button before pressing.
                robot.mouseMove(at.x + buy.getWidth() / 2, at.y + buy.getHeight() / 2);
                robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
                robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
                robot.waitForIdle();

                // The click record gives the event type, the target's class, the component name
                // set above and the mouse button.
                JsonNode value = kept(gw, "on", CLICKS).at("/values/" + CLICKS.replace("/", "~1") + "/value");
                assertEquals("MOUSE_CLICKED", value.path("type").asText());
                assertEquals("JButton", value.at("/target/type").asText());
                assertEquals("buy", value.at("/details/name").asText());
                assertEquals("BUTTON1", value.at("/details/eventData").asText());

                // off publishes a feature metric so that kept finds a peer for off. That peer's
                // defined metrics must not include the click path.
                off.metrics().featureMetric("f", "a", null).toCompletableFuture().get(10, SECONDS);
                assertFalse(kept(gw, "off", FEATURES).path("defined").has(CLICKS));
            } finally {
                // The frame is disposed even when an assertion fails.
                SwingUtilities.invokeAndWait(frame::dispose);
            }
        }
    }
}
