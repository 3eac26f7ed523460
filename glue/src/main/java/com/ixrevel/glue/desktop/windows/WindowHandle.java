package com.ixrevel.glue.desktop.windows;

import com.ixrevel.glue.internal.core.Check;

/**
 * A native window together with its platform handle (0 when none could be obtained).
 *
 * @param <W> native window type
 */
public final class WindowHandle<W> {
    private final W source;
    private final long handle;

    private WindowHandle(W source, long handle) {
        this.source = Check.notNull(source, "source");
        this.handle = handle;
    }

    public static <W> WindowHandle<W> of(W source, long handle) {
        return new WindowHandle<>(source, handle);
    }

    public W getSource() {
        return source;
    }

    public long getHandle() {
        return handle;
    }

    @Override
    public String toString() {
        return "WindowHandle(0x" + Long.toHexString(handle) + ", " + source.getClass().getName() + ')';
    }
}
