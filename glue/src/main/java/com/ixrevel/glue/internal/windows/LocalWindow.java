/*
 * Moves, raises and closes one native window given by a WindowHandle, and keeps the window's id
 * and a changeable initial channel. On Windows each action goes through User32 calls on the
 * handle's HWND; elsewhere it acts on the handle's source when that is an AWT Frame and does
 * nothing otherwise. Command.processLater queues one of the three actions on the AWT event
 * dispatch thread and returns a future that completes once the action has run.
 */
package com.ixrevel.glue.internal.windows;

import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.ixrevel.glue.desktop.windows.WindowHandle;
import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.Nullable;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.util.concurrent.CompletableFuture;

import javax.swing.SwingUtilities;

public class LocalWindow {
    /**
     * Insert-after values for SetWindowPos; they are created only on Windows and are null
     * elsewhere, where the User32 branches are never taken.
     */
    private static final WinDef.HWND HWND_BOTTOM = Platform.isWindows() ? new WinDef.HWND(Pointer.createConstant(1)) : null;
    private static final WinDef.HWND HWND_NOTOPMOST = Platform.isWindows() ? new WinDef.HWND(Pointer.createConstant(-2)) : null;
    private static final WinDef.HWND HWND_TOP = Platform.isWindows() ? new WinDef.HWND(Pointer.createConstant(0)) : null;
    private static final WinDef.HWND HWND_TOPMOST = Platform.isWindows() ? new WinDef.HWND(Pointer.createConstant(-1)) : null;
    @Nullable
    private final Frame frame;
    private final String id;
    @Nullable
    private String initialChannel;
    /**
     * Built from the handle's numeric value on every platform, but read only in the Windows
     * branches.
     */
    private final WinDef.HWND hwnd;

    enum Command {
        place,
        toFront,
        close, ;

        /**
         * For place, args[0] must be an InternalBounds or null, and null places nothing; the other
         * commands ignore args.
         */
        CompletableFuture<Void> processLater(LocalWindow window, Object... args) {
            CompletableFuture<Void> result = new CompletableFuture<>();
            // AWT components are meant to be touched on the event dispatch thread, so the work is
            // queued there instead of run on the caller's thread.
            SwingUtilities.invokeLater(() -> {
                try {
                    switch (this) {
                        case place:
                            InternalBounds bounds = (InternalBounds) args[0];
                            if (bounds != null) {
                                window.place(bounds);
                            }
                            break;
                        case toFront:
                            window.toFront();
                            break;
                        case close:
                            window.close();
                            break;
                        default:
                            break;
                    }
                } finally {
                    // The future completes normally even when the action throws, so callers
                    // waiting on it are released; the exception itself goes on to the event
                    // dispatch thread.
                    result.complete(null);
                }
            });

            return result;
        }
    }

    public LocalWindow(String id, WindowHandle<?> handle, @Nullable String initialChannel) {
        // Only a Frame source enables the non-Windows paths; any other source leaves frame null
        // and those paths do nothing.
        final Object source = handle.getSource();
        if (source instanceof Frame) {
            this.frame = ((Frame) source);
        } else {
            this.frame = null;
        }
        this.hwnd = new WinDef.HWND(Pointer.createConstant(handle.getHandle()));
        this.id = Check.notNull(id, "id");
        this.initialChannel = initialChannel;
    }


    public String getId() {
        return id;
    }

    public String getInitialChannel() {
        return initialChannel;
    }

    public void setInitialChannel(@Nullable String initialChannel) {
        this.initialChannel = initialChannel;
    }

    public void place(InternalBounds bounds) {
        if (Platform.isWindows()) {
            // Title bar, system menu, sizing border, min and max boxes and the popup bit are all
            // stripped so the window becomes a bare rectangle. Example: a usual top-level window
            // has WS_CAPTION and WS_THICKFRAME set, so the test below is nonzero, both bits are
            // cleared and bits outside the mask, such as WS_VISIBLE, keep their value.
            int toRemove = User32.WS_POPUP | User32.WS_CAPTION | User32.WS_SYSMENU | User32.WS_THICKFRAME | User32.WS_MINIMIZEBOX | User32.WS_MAXIMIZEBOX;
            int styles = User32.INSTANCE.GetWindowLong(hwnd, User32.GWL_STYLE);
            // SetWindowLong is skipped when none of these bits are set, so repeated placements
            // only move the window.
            if ((styles & toRemove) != 0) {
                styles &= ~toRemove;
                User32.INSTANCE.SetWindowLong(hwnd, User32.GWL_STYLE, styles);
            }
            // The final true asks Windows to repaint the window after moving it.
            User32.INSTANCE.MoveWindow(hwnd, bounds.getLeft(), bounds.getTop(), bounds.getWidth(), bounds.getHeight(), true);
        } else if (frame != null) {
            // AWT changes decoration only while the frame is not displayable; a shown one keeps it.
            if (!this.frame.isDisplayable()) {
                this.frame.setUndecorated(true);
            }
            this.frame.setBounds(bounds.getLeft(), bounds.getTop(), bounds.getWidth(), bounds.getHeight());
        }
    }

    public void toFront() {
        if (Platform.isWindows()) {
            // Making the window topmost and then clearing that lifts it above the others without
            // leaving it always on top; the flags keep its size and position and do not activate
            // it.
            User32.INSTANCE.SetWindowPos(hwnd, HWND_TOPMOST, 0, 0, 0, 0, User32.SWP_NOSIZE | User32.SWP_NOMOVE | User32.SWP_NOACTIVATE);
            User32.INSTANCE.SetWindowPos(hwnd, HWND_NOTOPMOST, 0, 0, 0, 0, User32.SWP_NOSIZE | User32.SWP_NOMOVE | User32.SWP_NOACTIVATE);
        } else if (frame != null) {
            frame.toFront();
        }
    }

    public void close() {
        if (Platform.isWindows()) {
            // SendMessage waits until the window has handled WM_CLOSE, so this returns after the
            // close request has been processed, which the window may still decline.
            User32.INSTANCE.SendMessage(hwnd, User32.WM_CLOSE, new WinDef.WPARAM(), new WinDef.LPARAM());
        } else if (frame != null) {
            // Dispatching WINDOW_CLOSING runs the frame's listeners and default close operation as
            // a user close would, instead of disposing it directly.
            frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
        }
    }

}
