/*
 * Collects the bytes of a handshake, fed in buffers of any size, until the first top-level
 * brace-delimited object closes. Braces inside double-quoted strings are ignored, and backslash
 * escapes are honoured there. Optional size and timeout limits are checked at the start of each
 * parse call. Exceeding either marks parsing done with an error, and getHandshake then throws that
 * error instead of returning the UTF-8 text.
 */
package com.ixrevel.glue.internal.gateway.dvc;

import com.ixrevel.glue.internal.core.Check;

import java.io.ByteArrayOutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.function.LongSupplier;

final class HandshakeParser {
    private int level = 0;
    private boolean text = false;
    private boolean escaping = false;

    private final ByteArrayOutputStream handshake = new ByteArrayOutputStream();

    private boolean done = false;
    private DvcException error = null;

    /**
     * -1 leaves the size limit off; timeout and startTime stay off the same way until
     * expectTimeout sets them.
     */
    private long maxSize = -1;
    private long startTime = -1;
    private int timeout = -1;
    private LongSupplier timeSupplier = System::currentTimeMillis;

    void setTimeSupplier(LongSupplier timeSupplier) {
        this.timeSupplier = timeSupplier;
    }

    public void expectMaxSize(long maxSize) {
        this.maxSize = Check.notNegative(maxSize, "maxSize");
    }

    /**
     * The clock starts when this is called, not at the first parse.
     */
    public void expectTimeout(long timeout) {
        this.timeout = Check.notNegative((int) timeout, "timeout");
        this.startTime = timeSupplier.getAsLong();
    }

    public boolean parse(final ByteBuffer buf) {
        // Limits are checked before consuming, so they see bytes from earlier calls only: with
        // maxSize 10, a call that takes the total from 8 to 30 succeeds, and the next call reports
        // done with an error.
        checkTimeout();
        checkSize();

        // Stops at the closing brace and leaves any following bytes in buf for the caller.
        while (!done && buf.hasRemaining()) {
            byte b = buf.get();
            handshake.write(b);
            if (b == '"' && !escaping) {
                text = !text;
                continue;
            }
            if (text) {
                // inside a string literal only escapes matter
                if (escaping) {
                    escaping = false;
                } else if (b == '\\') {
                    escaping = true;
                }
                continue;
            }
            if (b == '{') {
                ++level;
            } else if (b == '}' && 0 == --level) {
                done = true;
            }
        }
        return done;
    }

    private void checkSize() {
        if (this.maxSize >= 0) {
            final long count = handshake.size();
            if (count > this.maxSize) {
                this.error = new DvcException("Handshake size exceeds maximum allowed size: " + this.maxSize + " bytes");
                this.done = true;
            }
        }
    }

    private void checkTimeout() {
        if (this.timeout >= 0 && this.startTime >= 0) {
            final long timestamp = this.timeSupplier.getAsLong();
            if (timestamp > this.startTime + this.timeout) {
                this.error = new DvcException("Handshake parsing exceeds allowed timeout: " + this.timeout + " ms");
                this.done = true;
            }
        }
    }

    public boolean isDone() {
        return done;
    }

    public boolean isError() {
        return error != null;
    }

    public DvcException getError() {
        return error;
    }

    public String getHandshake() {
        if (error != null) {
            throw error;
        }

        try {
            return handshake.toString(StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new UncheckedIOException(e);
        }
    }
}
