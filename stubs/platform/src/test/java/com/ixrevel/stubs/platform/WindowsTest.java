package com.ixrevel.stubs.platform;

import com.ixrevel.glue.Glue;
import com.ixrevel.glue.core.AsynchronousCloseable;
import com.ixrevel.glue.desktop.channels.ChannelContext;
import com.ixrevel.glue.desktop.channels.ChannelContextSubscriber;
import com.ixrevel.glue.desktop.windows.Bounds;
import com.ixrevel.glue.desktop.windows.ButtonOptions;
import com.ixrevel.glue.desktop.windows.PreventClosingOptions;
import com.ixrevel.glue.desktop.windows.Window;
import com.ixrevel.glue.desktop.windows.WindowButtons;
import com.ixrevel.glue.desktop.windows.WindowHandle;
import com.ixrevel.glue.desktop.windows.WindowOptions;
import com.ixrevel.glue.desktop.windows.WindowRegistration;
import com.ixrevel.sticky.windows.spi.LocalWindow;
import com.ixrevel.sticky.windows.spi.StickyWindowServiceProvider;

import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Windows jobs, run from applications against the platform stand-in (needs a display: xvfb-run). */
class WindowsTest {

    private static StandIns stand;

    @BeforeAll
    static void start() throws Exception {
        stand = new StandIns();
    }

    @AfterAll
    static void stop() throws Exception {
        stand.close();
    }

    @Test
    void registersAJavaFxStageThatApplicationsFollowAndChange() throws Exception {
        Glue app = stand.app("Chart");
        Glue other = stand.app("Monitor");
        Stage stage = fx(() -> {
            Stage s = new Stage();
            s.setTitle("Chart");
            s.show();
            return s;
        });
        assertTrue(app.windows().isWindowSupported(stage));
        WindowHandle<Stage> handle = app.windows().getWindowHandle(stage);
        assertNotEquals(0L, handle.getHandle());
        Window window = register(app, stage, o -> { });
        assertTrue(app.windows().list().contains(window));
        assertEquals("Chart", stand.platform.windows().get(window.getId()).get("title"));

        Window seen = awaitWindow(other, window.getId());
        BlockingQueue<String> seenEvents = new LinkedBlockingQueue<>();
        seen.onTitleChanged(e -> seenEvents.add("title " + e.getTitle()));
        seen.onBoundsChanged(e -> seenEvents.add("bounds " + e.getBounds()));
        seen.onVisibilityChanged(e -> seenEvents.add("visible " + e.isVisible()));
        seen.onStateChanged(e -> seenEvents.add("state " + e.getState()));
        BlockingQueue<String> ownEvents = new LinkedBlockingQueue<>();
        window.onTitleChanged(e -> ownEvents.add("title " + e.getTitle()));
        window.onContextUpdated(e -> ownEvents.add("context " + e.getContext()));
        window.onFrameButtonClicked(e -> ownEvents.add("clicked " + e.getButtonId()));

        get(seen.changeTitle("Chart 2"));
        get(seen.changeBounds(new Bounds(10, 20, 300, 200)));
        get(seen.changeVisibility(false));
        get(seen.maximize());
        await(seenEvents, "title Chart 2", "bounds " + new Bounds(10, 20, 300, 200), "visible false", "state MAXIMIZED");
        get(window.changeContext(Map.of("client", "c1")));
        await(ownEvents, "title Chart 2", "context {client=c1}");

        get(window.resetButtons(WindowButtons.builder().allowClose(true).build()));
        WindowButtons buttons = get(window.getButtons());
        assertTrue(buttons.showCloseButton());
        assertFalse(buttons.showMaximizeButton());
        get(window.addFrameButton("pin", new ButtonOptions(new byte[] {1}, 1, "Pin")));
        stand.platform.windows().clickButton(window.getId(), "pin");
        await(ownEvents, "clicked pin");
        fx(() -> {
            stage.close();
            return null;
        });
    }

    @Test
    void platformPlacesFrontsAndClosesTheApplicationsWindowUnlessItsClosingHandlerPrevents() throws Exception {
        Glue app = stand.app("Blotter");
        Frame frame = new Frame("Blotter");
        BlockingQueue<String> closing = new LinkedBlockingQueue<>();
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                closing.add("closing");
            }
        });
        Window window = register(app, frame, o -> { });
        WindowsStandIn platform = stand.platform.windows();

        get(platform.place(window.getId(), Map.of("left", 5, "top", 6, "width", 320, "height", 240)));
        assertEquals(new Rectangle(5, 6, 320, 240), frame.getBounds());
        frame.pack(); // displayable now, as a shown frame is
        get(platform.place(window.getId(), Map.of("left", 7, "top", 8, "width", 330, "height", 250)));
        IntentsTest.eventually(() -> frame.getBounds().equals(new Rectangle(7, 8, 330, 250)));
        get(platform.bringToFront(window.getId()));

        AsynchronousCloseable handler = get(window.onClosing(() -> CompletableFuture.completedFuture(new PreventClosingOptions(true, false))));
        ExecutionException prevented = assertThrows(ExecutionException.class, () -> get(platform.close(window.getId())));
        assertEquals("closing window " + window.getId() + " was prevented", prevented.getCause().getMessage());
        assertTrue(app.windows().list().contains(window));
        get(handler.closeAsync());
        get(platform.close(window.getId()));
        assertEquals("closing", closing.poll(10, TimeUnit.SECONDS));
        get(window.onClose());
        assertFalse(app.windows().list().contains(window));
    }

    @Test
    void windowChangesChannelFromEitherSideAndANewChannelContextStartsOnIt() throws Exception {
        Glue app = stand.app("Quotes");
        Window window = register(app, new Frame("Quotes"), WindowOptions.Builder::channel);
        ChannelContext<Map<String, Object>> first = app.channels().create(window);
        BlockingQueue<String> joined = new LinkedBlockingQueue<>();
        get(first.subscribe(new ChannelContextSubscriber<>() {
            @Override
            public void onChanged(String channel) {
                joined.add(String.valueOf(channel));
            }
        }));
        get(window.changeChannel("Red"));
        await(joined, "Red");
        get(stand.platform.channels().changeChannel(window.getId(), "Blue"));
        await(joined, "Blue");

        ChannelContext<Map<String, Object>> second = app.channels().create(window);
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (second.channel().isEmpty() && System.nanoTime() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(Optional.of("Blue"), second.channel());
    }

    @Test
    void windowRegisteredOnAChannelIsOnIt() throws Exception {
        Glue app = stand.app("Rates");
        Window window = register(app, new Frame("Rates"), o -> o.channel("Red"));
        ChannelContext<Map<String, Object>> context = app.channels().create(window);
        assertEquals("Red", IntentsTest.eventually(() -> context.channel().orElse(null)));
    }

    @Test
    void ownWindowsFirstEventsCarryThePlatformsValues() throws Exception {
        Window window = register(stand.app("Ticker"), new Frame("Ticker"), o -> { });
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        window.onBoundsChanged(e -> events.add("bounds " + e.getBounds()));
        window.onVisibilityChanged(e -> events.add("visible " + e.isVisible()));
        await(events, "bounds " + new Bounds(0, 0, 800, 600), "visible true");
    }

    @Test
    void registrationThatThePlatformNeverConfirmsFails() throws Exception {
        Glue app = stand.app("Pad");
        CompletionStage<Window> registered = app.windows().register(WindowRegistration.forHandle(WindowHandle.of(new Frame("Pad"), 0L)),
            o -> o.timeout(Duration.ofSeconds(1)));
        assertInstanceOf(TimeoutException.class, assertThrows(ExecutionException.class, () -> get(registered)).getCause());
    }

    static Window register(Glue app, Object source, Consumer<WindowOptions.Builder<?>> options) throws Exception {
        return get(app.windows().register(WindowRegistration.forHandle(app.windows().getWindowHandle(source)), o -> {
            o.timeout(Duration.ofSeconds(10));
            options.accept(o);
        }));
    }

    static Window awaitWindow(Glue app, String id) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (System.nanoTime() < deadline) {
            Optional<Window> window = app.windows().list().stream().filter(w -> w.getId().equals(id)).findAny();
            if (window.isPresent()) {
                return window.get();
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no window " + id + " in " + app.windows().list());
    }

    /** Takes events until each expected one has come (others are skipped). */
    static void await(BlockingQueue<String> events, String... expected) throws InterruptedException {
        Set<String> missing = new HashSet<>(Arrays.asList(expected));
        while (!missing.isEmpty()) {
            String event = events.poll(10, TimeUnit.SECONDS);
            assertNotNull(event, "missing " + missing);
            missing.remove(event);
        }
    }

    static <T> T get(CompletionStage<T> stage) throws Exception {
        return stage.toCompletableFuture().get(20, TimeUnit.SECONDS);
    }

    static <T> T fx(Callable<T> action) throws Exception {
        try {
            javafx.application.Platform.startup(() -> { });
            javafx.application.Platform.setImplicitExit(false);
        } catch (IllegalStateException started) {
            // already running
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        javafx.application.Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Exception e) {
                result.completeExceptionally(e);
            }
        });
        return get(result);
    }

    /**
     * Stands in for the SDK's AWT window provider, which reads a native handle on Windows only: an
     * add-on (the SDK's provider SPI, listed in META-INF/services of the tests) that lets an AWT
     * Frame be registered here, under a handle made from its identity.
     */
    public static final class FrameProvider implements StickyWindowServiceProvider {
        @Override
        public boolean supports(Class<?> type) {
            return type != null && Frame.class.isAssignableFrom(type);
        }

        @Override
        public LocalWindow createLocalWindow(Object window) {
            Frame frame = (Frame) window;
            return new LocalWindow() {
                @Override
                public long getWindowHandle() {
                    return System.identityHashCode(frame);
                }

                @Override
                public boolean hasTitle() {
                    return true;
                }

                @Override
                public String getTitle() {
                    return frame.getTitle();
                }

                @Override
                public void setTitle(String title) {
                    frame.setTitle(title);
                }
            };
        }
    }
}
