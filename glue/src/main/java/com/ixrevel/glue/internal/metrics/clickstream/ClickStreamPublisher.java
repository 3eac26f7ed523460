/*
 * Turns Swing/AWT user interaction into one structured metric. start installs a global AWT
 * listener that converts mouse clicks and key presses into ClickStreamEvent objects and publishes
 * them through MetricsPeer under a single metric name. The metric schema is defined lazily and
 * cached, and each publish waits for it before sending a nested value map, with completion
 * delivered on the scheduler. A LastAwtEvent held by the listener links an earlier key press to a
 * later click or Enter, so text typed into a field is sent when the user leaves or submits it.
 * In-flight publishes are tracked for awaitPendingFutures.
 */
package com.ixrevel.glue.internal.metrics.clickstream;

import com.ixrevel.gateway.messages.metrics.MetricDefinition;
import com.ixrevel.gateway.messages.metrics.MetricType;
import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.Nullable;
import com.ixrevel.glue.internal.gateway.metrics.MetricsPeer;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

public class ClickStreamPublisher {

    /**
     * Both the definition and every value use this one name, for clicks and text submissions
     * alike.
     */
    private static final String CLICK_STREAM_METRIC_NAME = "/ClickStream/LastAwtEvent";
    private static final String BUTTON_NAME = "BUTTON";
    /**
     * Published in place of the contents whenever the text component is a JPasswordField.
     */
    private static final String PASSWORD_FIELD_MESSAGE = "Sensitive personal data (such as passwords) is not recorded!";

    /**
     * Completes once the schema is defined. Because of cache, the definition runs at most once per
     * publisher, and every later publish reuses that outcome, including a failure.
     */
    private final Mono<Void> clickStreamMetricDefined;

    /**
     * Non-null exactly while the listener is registered; install and uninstall use it to avoid
     * registering or removing twice.
     */
    private AWTEventListener awtEventListener;

    private final MetricsPeer peer;
    private final Scheduler scheduler;

    /**
     * Null when no enhancer was given; click text then falls back to the component name.
     */
    @Nullable
    private final ComponentTextExtractor<Component, Point> enhancerFunction;

    private static final Logger logger = LoggerFactory.getLogger(ClickStreamPublisher.class);

    public ClickStreamPublisher(MetricsPeer peer, Scheduler scheduler, @Nullable BiFunction<?, ?, String> enhancerFunction) {
        this.peer = Check.notNull(peer, "peer");
        this.scheduler = Check.notNull(scheduler, "scheduler");
        // Adapts the caller's wildcard function by an unchecked cast to Component and Point
        // arguments. Any exception it throws is logged and turned into null, so a failing enhancer
        // still lets the event be published with the component name.
        this.enhancerFunction = enhancerFunction == null ? null : ((component, point) -> {
            try {
                @SuppressWarnings("unchecked")
                BiFunction<Component, Point, String> fn = (BiFunction<Component, Point, String>) enhancerFunction;
                return fn.apply(component, point);
            } catch (Exception ex) {
                logger.warn("Error while extracting text component. component = {}, point = {}", component, point, ex);
                return null;
            }
        });

        // defer builds the schema only on first subscription, and subscribeOn runs defineMetric on
        // the scheduler.
        this.clickStreamMetricDefined = Mono
                .defer(() -> {
                    // The keys mirror the value maps built in clickStreamMetric: type and
                    // timestamp at the top, then target and details objects, with insertion order
                    // kept by LinkedHashMap.
                    final Map<String, MetricDefinition> composite = new LinkedHashMap<>();
                    composite.put("type",
                            new MetricDefinition("type", MetricType.STRING, "Event Type (click, key press, etc)", null));
                    composite.put("timestamp",
                            new MetricDefinition("timestamp", MetricType.TIMESTAMP, "Timestamp of the recorded event", null));

                    final Map<String, MetricDefinition> target = new LinkedHashMap<>();
                    target.put("className",
                            new MetricDefinition("className", MetricType.STRING, "Name of the window under focus", null));
                    target.put("type", new MetricDefinition("type", MetricType.STRING, "Component Type", null));
                    target.put("id", new MetricDefinition("id", MetricType.NUMBER, "Id of the component", null));
                    target.put("href", new MetricDefinition("name", MetricType.STRING, "The hyperlink or text value of the selected field", null));
                    composite.put("target",
                            new MetricDefinition("target", MetricType.OBJECT, target, "Target component for which is the event", null));

                    final Map<String, MetricDefinition> details = new LinkedHashMap<>();
                    details.put("name", new MetricDefinition("componentName", MetricType.STRING, "Component name)", null));
                    details.put("eventData", new MetricDefinition("eventData", MetricType.STRING, "Additional data for the event (like mouse key and key pressed)", null));
                    composite.put("details", new MetricDefinition("details", MetricType.OBJECT, details, "More event data and details", null));

                    return this.peer.defineMetric(CLICK_STREAM_METRIC_NAME,
                            MetricType.OBJECT,
                            composite);
                })
                .subscribeOn(scheduler)
                .cache();
    }


    public void start() {
        installAwtEventListener();
    }

    public void stop() {
        uninstallAwtEventListener();
    }

    /**
     * The event must be fully filled before this call, because the value maps read it later,
     * inside defer, after the definition has completed. A failed definition propagates through
     * then into the returned stage. toFuture subscribes immediately, so publishing starts on the
     * call itself, not when the caller waits.
     */
    CompletionStage<Void> clickStreamMetric(ClickStreamEvent event) {

        Check.notNull(event, "event");
        Check.notNull(event.getEventType(), "eventType");

        // Taken at call time rather than when the definition finishes; the same value goes into
        // the map and is passed to publishValue.
        final long timestamp = System.currentTimeMillis();

        return clickStreamMetricDefined
                .then(Mono.defer(() -> {
                    final Map<String, Object> compositeValue = new LinkedHashMap<>();
                    compositeValue.put("type", event.getEventType().name());
                    compositeValue.put("timestamp", timestamp);

                    final Map<String, Object> targetValue = new LinkedHashMap<>();
                    targetValue.put("className", event.getTargetClassName());
                    targetValue.put("id", event.getTargetIdentity());
                    targetValue.put("type", event.getTargetComponentType());
                    targetValue.put("href", event.getTargetTextOrHref());
                    compositeValue.put("target", targetValue);

                    final Map<String, Object> details = new LinkedHashMap<>();
                    details.put("name", event.getComponentName());
                    details.put("eventData", event.getAdditionalEventData());
                    compositeValue.put("details", details);

                    return this.peer.publishValue(CLICK_STREAM_METRIC_NAME,
                            compositeValue, timestamp);
                }))
                .publishOn(scheduler)
                .toFuture();

    }

    /**
     * Each listener gets its own LastAwtEvent, so after a stop and a new start nothing earlier is
     * remembered.
     */
    private AWTEventListener createAwtEventListener() {

        final LastAwtEvent lastAwtEvent = new LastAwtEvent();

        return e -> {

            logger.trace("AWT Event: {}", e);

            if (MouseEvent.MOUSE_CLICKED == e.getID()) {
                MouseEvent event = (MouseEvent) e;

                // Only buttons 1 to 3 get a label. For example, BUTTON1 maps to "BUTTON1", while
                // any other value, such as NOBUTTON, falls back to "0".
                final int button = event.getButton();
                final Map<Integer, String> map = Stream.of(
                        new AbstractMap.SimpleImmutableEntry<>(MouseEvent.BUTTON1, BUTTON_NAME + "1"),
                        new AbstractMap.SimpleImmutableEntry<>(MouseEvent.BUTTON2, BUTTON_NAME + "2"),
                        new AbstractMap.SimpleImmutableEntry<>(MouseEvent.BUTTON3, BUTTON_NAME + "3"))
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

                final Map<Integer, String> unmodifiableMap = Collections.unmodifiableMap(map);
                final Component component = event.getComponent();
                final String componentName = component.getName();

                final Point point = event.getPoint();

                String selectedText = null;
                if (enhancerFunction != null) {
                    selectedText = enhancerFunction.enhanceComponent(component, point);
                }

                // A non-null enhancer result wins; otherwise the component's name is used, which
                // may itself be null.
                String textValue = selectedText != null ? selectedText : componentName;
                final String buttonValue = unmodifiableMap.getOrDefault(button, String.valueOf(0));

                final ClickStreamEvent clickEvent = createClickStreamEvent(component, textValue, buttonValue, ClickStreamEventType.MOUSE_CLICKED);

                // if a key other than Enter was last pressed in a text field, send a text metric for that field before the click
                if (lastAwtEvent.getEventType() == ClickStreamEventType.KEY_PRESSED &&
                        !Objects.equals(lastAwtEvent.getEventDetails(), String.valueOf(KeyEvent.VK_ENTER)) &&
                        lastAwtEvent.getComponentOnFocus() instanceof JTextComponent) {

                    // Example: the user types into a JTextField and then left-clicks a JButton.
                    // The last event is a non-Enter KEY_PRESSED on the field, so a text metric
                    // whose details read "Text submitted with mouse button BUTTON1 clicked on
                    // JButton …" is started before the click metric. Enter is excluded because the
                    // key branch already sent that text.
                    final String details = String.format("Text submitted with mouse button %s clicked on %s %s", buttonValue, component.getClass().getSimpleName(), selectedText);
                    trackFuture(sendTextMetric(lastAwtEvent.getComponentOnFocus(), details));
                }

                logger.debug("component:{}, eventType: {}, button {}, text: {}}", component.getClass().getSimpleName(), ClickStreamEventType.KEY_PRESSED.name(), "Button clicked: " + unmodifiableMap.getOrDefault(button, String.valueOf(0)), textValue);

                // set last focused component based on the mouse click
                lastAwtEvent.setEventType(ClickStreamEventType.MOUSE_CLICKED);
                // The clicked component becomes the one that later key presses are attributed to.
                lastAwtEvent.setComponentOnFocus(component);
                lastAwtEvent.setEventDetails(buttonValue);

                // Started after any text metric above, on the event captured before LastAwtEvent
                // was overwritten.
                trackFuture(clickStreamMetric(clickEvent));
            }

            if (KeyEvent.KEY_PRESSED == e.getID()) {
                KeyEvent event = (KeyEvent) e;

                // Key presses are attributed to the last clicked component, not to the actual
                // keyboard focus owner. Before any click this is null, the instanceof test fails,
                // and no text is sent.
                final Component component = lastAwtEvent.getComponentOnFocus();

                // Enter pressed while the last clicked component is a text field
                if (event.getKeyCode() == KeyEvent.VK_ENTER && component instanceof JTextComponent) {
                    String details = "Text submitted with VK_ENTER key pressed";
                    trackFuture(sendTextMetric(component, details));
                }
                // record the key press as the last event, keeping the focused component
                lastAwtEvent.setEventType(ClickStreamEventType.KEY_PRESSED);
                lastAwtEvent.setComponentOnFocus(component);
                // The key code is stored for Enter too, so a click right after Enter does not
                // resend the field's text.
                lastAwtEvent.setEventDetails(String.valueOf(event.getKeyCode()));
            }
        };
    }

    /**
     * Both callers pass only JTextComponent instances, so the cast holds. JPasswordField is tested
     * first because it is itself a JTextComponent.
     */
    private CompletionStage<Void> sendTextMetric(Component component, String details) {

        final String text;

        if (component instanceof JPasswordField) {
            text = PASSWORD_FIELD_MESSAGE;
        } else {
            JTextComponent textComponent = (JTextComponent) component;
            text = textComponent.getText();
        }

        final ClickStreamEvent keyEvent = createClickStreamEvent(component, text, details, ClickStreamEventType.KEY_PRESSED);

        logger.debug("component:{}, eventType: {}, details {}}", component.getClass().getSimpleName(), ClickStreamEventType.KEY_PRESSED, details);

        return clickStreamMetric(keyEvent);
    }

    /**
     * Example: a JButton inside a window named "main" gives className "main" and type "JButton"; a
     * JButton with no Window ancestor gives className "JButton".
     */
    private ClickStreamEvent createClickStreamEvent(Component component, String selectedText, String details, ClickStreamEventType eventType) {
        final String componentType = component.getClass().getSimpleName();
        final int identity = System.identityHashCode(component);
        final Window window = SwingUtilities.windowForComponent(component);
        final ClickStreamEvent clickStreamEvent = new ClickStreamEvent();

        if (window != null) {
            final String windowName = window.getName() != null ? window.getName() : window.getClass().getSimpleName();
            clickStreamEvent.setTargetClassName(windowName);
        } else {
            clickStreamEvent.setTargetClassName(componentType);
        }

        clickStreamEvent.setComponentName(component.getName());
        clickStreamEvent.setTargetIdentity(identity);
        clickStreamEvent.setTargetComponentType(componentType);
        clickStreamEvent.setTargetTextOrHref(selectedText);
        clickStreamEvent.setAdditionalEventData(details);
        clickStreamEvent.setEventType(eventType);

        return clickStreamEvent;
    }

    /**
     * Holds in-flight publishes so awaitPendingFutures can wait for them. Entries are keyed by
     * reference and removed on completion.
     */
    private final IdentityHashMap<CompletionStage<Void>, CompletionStage<Void>> pending = new IdentityHashMap<>();

    /**
     * The future is added before whenComplete is registered. An already-completed future runs its
     * callback at once, so adding it afterwards would leave it in pending forever. Errors are only
     * logged here; the stage is not rethrown.
     */
    private void trackFuture(CompletionStage<Void> future) {

        synchronized (pending) {
            pending.put(future, future);
        }

        future.whenComplete((v, t) -> {
            if (t != null) {
                logger.warn("Future completed with error", t);
            }
            synchronized (pending) {
                pending.remove(future);
            }
        });
    }

    private void installAwtEventListener() {
        if (awtEventListener != null) {
            return;
        }
        awtEventListener = createAwtEventListener();
        final Toolkit toolkit = Toolkit.getDefaultToolkit();
        // The masks deliver all key and mouse events, but the listener acts only on MOUSE_CLICKED
        // and KEY_PRESSED.
        toolkit.addAWTEventListener(awtEventListener, AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
    }

    private void uninstallAwtEventListener() {
        if (awtEventListener == null) {
            return;
        }
        final Toolkit toolkit = Toolkit.getDefaultToolkit();
        toolkit.removeAWTEventListener(awtEventListener);
        awtEventListener = null;
        // Publishes in flight are not awaited: stop runs on the glue thread, the only thread that
        // can complete them (publishOn(scheduler)), so waiting here would never end.
    }

    /**
     * The lock is held only while copying. Completion callbacks take the same lock to remove
     * entries, so joining inside it would block them. Futures added after the copy are not
     * awaited. join throws if any copied future failed.
     */
    void awaitPendingFutures() {
        final CompletableFuture<?>[] futures;
        // Make a caller-safe copy of current futures in pending.
        synchronized (pending) {
            // Empty pending. No wait needed.
            if (pending.isEmpty()) {
                return;
            }

            futures = pending
                    .values()
                    .stream()
                    .map(CompletionStage::toCompletableFuture)
                    .toArray(CompletableFuture[]::new);
        }

        // Wait for all the pending futures (that have been cloned)
        CompletableFuture
                .allOf(futures)
                .join();
    }
}
