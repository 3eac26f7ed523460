/*
 * Connects a Java process to a running native agent window and reports that process's windows to
 * it. A factory method finds the agent window by class name and gets the registered message id. It
 * pairs a transport for those with a MessageFactory that stamps every message with one application
 * id. register sends WINDOW_ADDED with a new process-unique local id and returns a WindowImpl. Its
 * methods send remove and change messages for that id through the same factory and transport.
 * Service providers found through ServiceLoader turn toolkit window objects into LocalWindow
 * instances.
 */
package com.ixrevel.sticky.windows;

import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.ixrevel.sticky.config.Bounds;
import com.ixrevel.sticky.config.Options;
import com.ixrevel.sticky.windows.desktop.JavaDesktop;
import com.ixrevel.sticky.windows.spi.LocalWindow;
import com.ixrevel.sticky.windows.spi.StickyWindowServiceProvider;

import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.ServiceLoader;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StickyWindows {

    private static final Logger logger = LoggerFactory.getLogger(StickyWindows.class);
    /**
     * Prefix of the agent's window class name; the identity passed to the factory methods is
     * appended to it.
     */
    private static final String AGENT_BASE_IDENTITY = "SW_Host_Handler_";
    /**
     * Name given to RegisterWindowMessage. Windows returns the same message id for the same name
     * in every process, which is how this side and the agent agree on it.
     */
    private static final String WM_SW_EVENT = "SW_Event";
    /**
     * Shared by all instances loaded by this class loader, so local ids stay unique in the process
     * even across several StickyWindows objects.
     */
    private static final AtomicLong localIndex = new AtomicLong(0L);
    /**
     * Set once by the static initializer. It is used as the local id prefix and as the fallback
     * application id.
     */
    private static String pid;

    private final MessageFactory factory;
    private final StickyWindowsTransport transport;

    static {
        // Every Throwable is caught, including linkage errors from loading the native library, so
        // a failed lookup does not fail class initialization.
        try {
            if (Platform.isWindows()) {
                pid = String.valueOf(Kernel32.INSTANCE.GetCurrentProcessId());
            } else {
                String name = ManagementFactory.getRuntimeMXBean().getName();
                // Takes the text before the first '@' in the runtime name. If there is no '@', the
                // whole name is used.
                pid = name.split("@")[0];
            }
        } catch (Throwable ex) {
            // Example: nextInt giving -1 yields "ffffffff". Negative numbers come out in unsigned
            // hex form, so the id has no minus sign.
            pid = Integer.toHexString(new Random().nextInt());
            logger.warn("Unable to retrieve process pid, falling back to a random integer: {}", pid, ex);
        }
    }

    /**
     * Package-private, so outside code gets instances from the static factories, which supply an
     * already located transport.
     */
    StickyWindows(final StickyWindowsTransport transport, final MessageFactory factory) {
        this.transport = transport;
        this.factory = factory;
    }

    public static StickyWindows forIdentity(final String identity) {
        // Uses this process's pid as the application id.
        return forIdentityAndApplicationId(identity, pid);
    }

    public static StickyWindows forIdentityAndApplicationId(String identity, String applicationId) {
        // A null id falls back to the pid. An empty id is rejected by ApplicationData with an
        // IllegalArgumentException, which escapes unwrapped because it is thrown before the try
        // block in the next method.
        if (applicationId == null) {
            logger.warn("applicationId is not provided, falling back to pid {}", pid);
            applicationId = pid;
        }
        return forIdentityAndApplicationMessageFactory(identity, new MessageFactory(new ApplicationData(applicationId)));
    }

    public static StickyWindows forIdentityAndApplicationMessageFactory(String identity, MessageFactory factory) {
        try {
            // Example: identity "main" looks for a window whose class is "SW_Host_Handler_main".
            String agentClass = String.format("%s%s", AGENT_BASE_IDENTITY, identity);

            logger.info("Looking up agent window with class name {}", agentClass);
            // With a null title, FindWindow matches on class name alone and returns null when no
            // such window exists.
            WinDef.HWND agentHwnd = User32.INSTANCE.FindWindow(agentClass, null);
            if (agentHwnd == null) {
                logger.warn("Unable to find agent window for identity {}", identity);
                // The catch below also catches this, so callers get the outer "Unable to load
                // native dependencies" exception with this one as its cause.
                throw new StickyWindowsException("Sticky Windows agent is not running");
            }
            logger.info("Looked up agent window as: {}", agentHwnd);

            int eventMsg = User32.INSTANCE.RegisterWindowMessage(WM_SW_EVENT);
            logger.debug("Looked up agent interface message as: {}", eventMsg);

            return new StickyWindows(new StickyWindowsTransport(agentHwnd, eventMsg), factory);
        } catch (Throwable ex) {
            throw new StickyWindowsException("Unable to load native dependencies. Window Manager not available", ex);
        }
    }

    @Deprecated
    public static long getHwnd(java.awt.Window frame) {
        return JavaDesktop.getHwnd(frame);
    }

    public Window register(final LocalWindow window, final String citrixId, final Options options,
                           final Map<String, Object> context) {
        // A null window yields null and sends nothing.
        if (window == null) {
            return null;
        }

        final long handle = window.getWindowHandle();
        logger.info("Frame HWND: {}", handle);

        return register(handle, citrixId, options, context);
    }
    
    private Window register(long handle, String citrixId, Options options, Map<String, Object> context) {

        // Example: with pid "4242" the first registration gets "4242_0" and the next "4242_1". The
        // counter advances even if the send below fails, so an id is never handed out twice.
        final String localId = pid + "_" + localIndex.getAndIncrement();
        // options must not be null: this line is outside the try, so a null throws an unwrapped
        // NullPointerException. The link id is kept only when the link is shown.
        final String initialLinkId = options.isShowLink() ? options.getLinkId() : null;

        try {
            final String data = factory.createAddWindowData(localId, handle, citrixId, options);

            logger.debug("Register window [data: {}]", data);
            // Any failure building or sending the message is wrapped in StickyWindowsException,
            // and then no Window is returned.
            transport.sendStringEvent(CrossProcessEvent.WINDOW_ADDED, data);
        } catch (Exception ex) {
            throw new StickyWindowsException("Unable to register window", ex);
        }

        // The returned object holds only ids and context. Later calls reach the agent through
        // localId.
        return new WindowImpl(options.getId(), localId, initialLinkId, context);
    }

    public MessageFactory messageFactory() {
        return factory;
    }

    /**
     * @return the first {@code StickyWindowServiceProvider} supporting the given window, or an empty {@code Optional}
     */
    private static Optional<StickyWindowServiceProvider> findProvider(Object window) {
        // A new ServiceLoader, using the thread context class loader, is built on each call, so
        // providers are looked up again every time.
        return StreamSupport.stream(ServiceLoader.load(StickyWindowServiceProvider.class).spliterator(), false)
                .filter(p -> p.supports(window))
                .findAny();
    }

    public static <W> boolean supports(W window) {
        return findProvider(window).isPresent();
    }

    public static LocalWindow createLocalWindow(Object window) {
        // Throws StickyWindowsException naming the window's class when no provider supports it.
        return findProvider(window)
                .map(provider -> provider.createLocalWindow(window))
                .orElseThrow(() -> new StickyWindowsException("unsupported window type " + window.getClass()));
    }

    /**
     * Inner class, so its methods share the outer factory and transport. Each method serializes
     * one message for localId and sends it with its CrossProcessEvent.
     */
    private final class WindowImpl implements Window {

        private final String id;
        private final String localId;
        /**
         * Starts as the link id given at registration and is replaced only after a CHANGE_LINK_ID
         * send succeeds.
         */
        private String linkId;
        private final Map<String, Object> context;

        public WindowImpl(String id, String localId, String linkId, Map<String, Object> context) {
            this.id = id;
            this.localId = localId;
            this.linkId = linkId;
            this.context = context;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getLocalId() {
            return localId;
        }

        @Override
        public String getLinkId() {
            return linkId;
        }

        @Override
        public void unregister() {
            try {
                final String data = factory.createRemoveWindowData(localId);

                logger.debug("Unregister window [data: {}]", data);
                // Uses WINDOW_REMOVED, the counterpart of the WINDOW_ADDED sent at registration,
                // while the other methods use CHANGE_ events.
                transport.sendStringEvent(CrossProcessEvent.WINDOW_REMOVED, data);
            } catch (Exception ex) {
                throw new StickyWindowsException("Unable to remove window", ex);
            }

        }

        @Override
        public void changeBounds(final Bounds bounds) {
            try {
                final String data = factory.createChangeWindowBoundsData(localId, bounds);
                transport.sendStringEvent(CrossProcessEvent.CHANGE_BOUNDS, data);
            } catch (Exception ex) {
                throw new StickyWindowsException("Unable to change window bounds", ex);
            }
        }

        @Override
        public void changeVisibility(final boolean visible) {
            try {

                final String data = factory.createChangeWindowVisibilityData(localId, visible);
                transport.sendStringEvent(CrossProcessEvent.CHANGE_IS_VISIBLE, data);
            } catch (Exception ex) {
                throw new StickyWindowsException("Unable to change window visibility", ex);
            }
        }

        @Override
        public Map<String, Object> getContext() {
            // A read-only view of the map given at registration: later changes to that map show
            // through it, and a null map makes this throw NullPointerException.
            return Collections.unmodifiableMap(context);
        }

        @Override
        public void changeTitle(final String title) {
            try {
                final String data = factory.createChangeWindowTitleData(localId, title);
                transport.sendStringEvent(CrossProcessEvent.CHANGE_TITLE, data);
            } catch (Exception ex) {
                throw new StickyWindowsException("Unable to change window title", ex);
            }
        }

        @Override
        public void changeLinkId(final String linkId) {
            try {
                final String data = factory.createChangeWindowLinkIdData(localId, linkId);
                transport.sendStringEvent(CrossProcessEvent.CHANGE_LINK_ID, data);
                // Set after the send, so a failed send keeps the previous link id.
                this.linkId = linkId;
            } catch (Exception ex) {
                throw new StickyWindowsException("Unable to change window link id", ex);
            }
        }

    }
}
