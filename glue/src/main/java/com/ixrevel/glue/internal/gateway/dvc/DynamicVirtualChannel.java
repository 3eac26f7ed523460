/*
 * Opens a dynamic virtual channel in the current remote desktop session through the Windows
 * terminal services API, then exchanges bytes with it by overlapped file I/O on a duplicated
 * handle. connect must succeed before read or write, since both use the file handle and the event
 * set it creates. close sets the shared stop event so a thread blocked in either call wakes up,
 * then closes the handles. Incoming data arrives in chunks, each with a length and flags header,
 * and read hands each chunk's payload to a callback until a chunk is marked last. Native buffers
 * for both directions come from a per-channel pool keyed by size in 1 KiB steps.
 */
package com.ixrevel.glue.internal.gateway.dvc;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.Wincon;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;
import com.ixrevel.glue.internal.core.Check;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DynamicVirtualChannel implements AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(DynamicVirtualChannel.class);

    /**
     * Passed to the read callback after each timed wait slice, so the callback sees a buffer with
     * nothing remaining instead of a chunk.
     */
    private static final ByteBuffer EMPTY_BUFFER = ByteBuffer.wrap(new byte[0]);

    /**
     * Shared by connect, read and write; its buckets use lock-free concurrent queues, so blocks
     * can be taken and returned from different threads without locking.
     */
    private final MemoryPool memoryPool = new MemoryPool();

    interface Kernel32 extends StdCallLibrary, WinNT, Wincon {
        Kernel32 INSTANCE = Native.load("kernel32", Kernel32.class, W32APIOptions.DEFAULT_OPTIONS);
        /**
         * With this option DuplicateHandle ignores the desired-access argument and gives the copy
         * the access of the source handle.
         */
        int DUPLICATE_SAME_ACCESS = 0x2;

        int GetLastError();

        WinNT.HANDLE GetCurrentProcess();

        boolean DuplicateHandle(
                WinNT.HANDLE hSourceProcessHandle,
                WinNT.HANDLE hSourceHandle,
                WinNT.HANDLE hTargetProcessHandle,
                WinNT.HANDLEByReference lpTargetHandle,
                int dwDesiredAccess,
                boolean bInheritHandle,
                int dwOptions
        );

        WinNT.HANDLE CreateEvent(
                WinBase.SECURITY_ATTRIBUTES lpEventAttributes,
                boolean bManualReset,
                boolean bInitialState,
                String lpName);

        boolean CloseHandle(WinNT.HANDLE hObject);

        boolean ReadFile(
                WinNT.HANDLE hFile,
                Pointer lpBuffer,
                int nNumberOfBytesToRead,
                IntByReference lpNumberOfBytesRead,
                Pointer lpOverlapped);

        boolean WriteFile(
                WinNT.HANDLE hFile,
                Pointer lpBuffer,
                int nNumberOfBytesToWrite,
                IntByReference lpNumberOfBytesWritten,
                Pointer lpOverlapped);

        int WaitForSingleObject(WinNT.HANDLE hHandle, int dwMilliseconds);

        int WaitForMultipleObjects(int nCount, WinNT.HANDLE[] lpHandles, boolean bWaitAll, int dwMilliseconds);

        boolean ResetEvent(WinNT.HANDLE hEvent);

        boolean SetEvent(WinNT.HANDLE hEvent);

        boolean CancelIoEx(WinNT.HANDLE hFile, Pointer lpOverlapped);

        boolean GetOverlappedResult(
                WinNT.HANDLE hFile,
                WinBase.OVERLAPPED lpOverlapped,
                IntByReference lpNumberOfBytesTransferred,
                boolean bWait
        );

        class OVERLAPPEDByReference extends WinBase.OVERLAPPED implements Structure.ByReference { }
    }

    /**
     * Mapper for Wtsapi32.dll functions.
     */
    interface Wtsapi32 extends StdCallLibrary {
        Wtsapi32 INSTANCE = Native.load("Wtsapi32", Wtsapi32.class, W32APIOptions.DEFAULT_OPTIONS);

        /**
         * Selects the session of the calling process.
         */
        int WTS_CURRENT_SESSION = -1;

        int WTS_CHANNEL_OPTION_DYNAMIC = 0x00000001;
        int WTS_CHANNEL_OPTION_DYNAMIC_PRI_LOW = 0x00000000;
        int WTS_CHANNEL_OPTION_DYNAMIC_PRI_MED = 0x00000001;
        int WTS_CHANNEL_OPTION_DYNAMIC_PRI_HIGH = 0x00000002;
        int WTS_CHANNEL_OPTION_DYNAMIC_PRI_REAL = 0x00000004;
        int WTS_CHANNEL_OPTION_DYNAMIC_NO_COMPRESS = 0x00000008;

        void WTSFreeMemory(Pointer pMemory);

        WinNT.HANDLE WTSVirtualChannelOpen(
                WinNT.HANDLE hServer,
                int SessionId,
                String pVirtualName);

        /**
         * Takes the name as a raw pointer, so connect can pass its own null-terminated ASCII bytes
         * instead of a Java String converted by the default type mapper.
         */
        WinNT.HANDLE WTSVirtualChannelOpenEx(
                int SessionId,
                Pointer pVirtualName,
                int flags);

        boolean WTSVirtualChannelClose(WinNT.HANDLE hChannelHandle);

        /**
         * With WTSVirtualFileHandle the returned buffer holds a file handle for the channel, and
         * the buffer must be freed with WTSFreeMemory.
         */
        boolean WTSVirtualChannelQuery(
                WinNT.HANDLE hChannelHandle,
                int WtsVirtualClass,
                com.sun.jna.ptr.ByReference ppBuffer,
                IntByReference pBytesReturned);

        interface WTS_VIRTUAL_CLASS {
            int WTSVirtualClientData = 0;
            int WTSVirtualFileHandle = 1;
        }
    }

    interface Pchannel {
        int CHANNEL_FLAG_FIRST = 0x01;
        int CHANNEL_FLAG_LAST = 0x02;

        int CHANNEL_FLAG_MIDDLE = 0x00;
        int CHANNEL_FLAG_ONLY = 0x03;

        /**
         * Largest payload one chunk carries; read sizes its buffer for one chunk plus its header.
         */
        int CHANNEL_CHUNK_LENGTH = 4096;
        int CHANNEL_BUFFER_SIZE = 65535;

        /**
         * <code>
         *  typedef struct tag_channel_pdu_header
         *  {
         *      UINT32 length;
         *      UINT32 flags;
         *  } CHANNEL_PDU_HEADER;
         * </code>
         */
        @Structure.FieldOrder({"length", "flags"})
        class CHANNEL_PDU_HEADER extends Structure {
            public WinDef.UINT length;
            public WinDef.UINT flags;

            public static class ByReference extends CHANNEL_PDU_HEADER implements Structure.ByReference {
            }
        }

        /**
         * Two 4-byte fields, so 8; read parses length at offset 0 and flags at offset 4 to match.
         */
        int CHANNEL_PDU_HEADER_SIZE = Native.getNativeSize(CHANNEL_PDU_HEADER.class);
        /**
         * 4096 + 8 = 4104 bytes: one full chunk with its header, the most a single ReadFile in
         * read asks for.
         */
        int CHANNEL_PDU_LENGTH = CHANNEL_CHUNK_LENGTH + CHANNEL_PDU_HEADER_SIZE;
    }

    private final String name;
    /**
     * Channel handle from WTSVirtualChannelOpenEx; it is closed with WTSVirtualChannelClose, not
     * CloseHandle.
     */
    private WinNT.HANDLE hWtsHandle;
    /**
     * Duplicated file handle that read and write issue overlapped I/O on; null before connect and
     * after close.
     */
    private WinNT.HANDLE hRdp;
    /**
     * Null until connect gets this far; close checks it before setting the stop event.
     */
    private HEvents hEvents;

    /**
     * The read and stop events are manual-reset and the write event is auto-reset. The stop event
     * sits at index 1 of both wait arrays, so a wait that ends because close set it returns
     * WAIT_OBJECT_0 + 1, which read and write treat as a request to cancel.
     */
    private static final class HEvents {
        final WinNT.HANDLE hReadEvent;
        final WinNT.HANDLE hWriteEvent;
        final WinNT.HANDLE hStopEvent;
        /**
         * Matches the length of both wait arrays.
         */
        final int nCount = 2;
        final WinNT.HANDLE[] hReadEvents;
        final WinNT.HANDLE[] hWriteEvents;

        /**
         * Returns null as soon as one CreateEvent fails; the caller reads the cause from
         * GetLastError.
         */
        public static HEvents create() {
            WinNT.HANDLE hReadEvent = Kernel32.INSTANCE.CreateEvent(null, true, false, null);
            if (hReadEvent == null) {
                return null;
            }

            WinNT.HANDLE hWriteEvent = Kernel32.INSTANCE.CreateEvent(null, false, false, null);
            if (hWriteEvent == null) {
                return null;
            }

            // Manual-reset, so once close sets it, it stays signaled and wakes every waiter,
            // including waits started afterwards.
            WinNT.HANDLE hStopEvent = Kernel32.INSTANCE.CreateEvent(null, true, false, null);
            if (hStopEvent == null) {
                return null;
            }

            return new HEvents(hReadEvent, hWriteEvent, hStopEvent);
        }

        private HEvents(WinNT.HANDLE hReadEvent, WinNT.HANDLE hWriteEvent, WinNT.HANDLE hStopEvent) {
            this.hReadEvent = hReadEvent;
            this.hWriteEvent = hWriteEvent;
            this.hStopEvent = hStopEvent;
            this.hReadEvents = new WinNT.HANDLE[]{hReadEvent, hStopEvent};
            this.hWriteEvents = new WinNT.HANDLE[]{hWriteEvent, hStopEvent};
        }
    }

    DynamicVirtualChannel(final String name) {
        this.name = name;
    }

    /**
     * Connect to a virtual channel by the given name.
     * <p>
     * Note: The caller must call {@link #close()} when done with communication.
     *
     * @return Error code defined in winerror.h
     * @see #close()
     */
    @SuppressWarnings("UnusedReturnValue")
    public int connect() {
        // Closes any handles from an earlier connect, so reconnecting does not leave them open.
        closeWtsHandle();

        final byte[] data = Native.toByteArray(this.name, StandardCharsets.US_ASCII);
        // The name plus its terminating zero, for example 6 bytes for a 5-character name, goes
        // into one block that is closed when the try ends, right after the open call.
        try (Memory pointer = memoryPool.acquire(data.length + 1)) {
            pointer.write(0, data, 0, data.length);
            pointer.setByte(data.length, (byte) 0); // zero terminate

            this.hWtsHandle = Wtsapi32.INSTANCE.WTSVirtualChannelOpenEx(
                    Wtsapi32.WTS_CURRENT_SESSION,
                    pointer,
                    Wtsapi32.WTS_CHANNEL_OPTION_DYNAMIC
            );
        }

        // A null handle means the open failed; the Win32 error code is returned and nothing is
        // left open.
        if (this.hWtsHandle == null) {
            final int result = Kernel32.INSTANCE.GetLastError();
            log.warn("Cannot open virtual channel {}. " +
                    "Got NULL from WTSVirtualChannelOpenEx with error [{}].", this.name, result);
            return result;
        }

        // The query fills pBuffer with a pointer to a system-allocated buffer and bytesReturned
        // with its size.
        final PointerByReference pBuffer = new PointerByReference();
        final IntByReference bytesReturned = new IntByReference();

        final boolean queryResult = Wtsapi32.INSTANCE.WTSVirtualChannelQuery(
                this.hWtsHandle,
                Wtsapi32.WTS_VIRTUAL_CLASS.WTSVirtualFileHandle,
                pBuffer,
                bytesReturned
        );

        if (!queryResult) {
            final int result = Kernel32.INSTANCE.GetLastError();
            log.warn("Failed to gain access to underlying file handle for {}. " +
                    "Got FALSE from WTSVirtualChannelQuery with error [{}].", this.hWtsHandle, result);
            // Frees the query buffer and closes the channel before reporting the error, so this
            // failure leaves no handle open.
            Wtsapi32.INSTANCE.WTSFreeMemory(pBuffer.getValue());
            close();
            return result;
        }

        // The buffer must hold exactly one handle, 8 bytes in a 64-bit process and 4 in a 32-bit
        // one; any other size is reported as an invalid parameter.
        if (Native.POINTER_SIZE != bytesReturned.getValue()) {
            Wtsapi32.INSTANCE.WTSFreeMemory(pBuffer.getValue());
            close();

            return WinError.ERROR_INVALID_PARAMETER;
        }

        // The handle value itself is stored at offset 0 of the query buffer.
        WinNT.HANDLE handle = new WinNT.HANDLE(pBuffer.getValue().getPointer(0));
        WinNT.HANDLEByReference handleRef = new WinNT.HANDLEByReference();

        // Duplicating gives the process its own handle to the same file, which closeWtsHandle
        // later closes with CloseHandle, apart from the query buffer freed below.
        boolean success = Kernel32.INSTANCE.DuplicateHandle(
                Kernel32.INSTANCE.GetCurrentProcess(),
                handle,
                Kernel32.INSTANCE.GetCurrentProcess(),
                handleRef,
                0, false, Kernel32.DUPLICATE_SAME_ACCESS
        );

        if (!success) {
            final int result = Kernel32.INSTANCE.GetLastError();

            log.warn("Failed to duplicate file handle {}. " +
                    "Got FALSE from DuplicateHandle with error [{}].", handle, result);
            Wtsapi32.INSTANCE.WTSFreeMemory(pBuffer.getValue());
            close();
            return result;
        }

        Wtsapi32.INSTANCE.WTSFreeMemory(pBuffer.getValue()); // No longer needed.

        this.hRdp = handleRef.getValue();
        this.hEvents = HEvents.create();

        if (this.hEvents == null) {
            final int result = Kernel32.INSTANCE.GetLastError();
            log.error("Failed to create hEvents. last error [{}]", result);
            return result;
        }

        // 0 is ERROR_SUCCESS, the value callers compare against.
        return 0;
    }

    /**
     * Formats bytes for debug logging as two uppercase hex digits and a space each, so {0x0A,
     * 0xFF} gives "0A FF ", taking positions from index while they are below the length argument.
     */
    static String hex(final byte[] bytes, final int index, int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = index; i < length; i++) {
            sb.append(String.format("%02X ", bytes[i]));
        }

        return sb.toString();
    }

    /**
     * Same format as the array overload; it reads by absolute index, so the buffer's position is
     * left unchanged.
     */
    static String hex(ByteBuffer bb, int index, int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = index; i < length; i++) {
            sb.append(String.format("%02X ", bb.get(i)));
        }

        return sb.toString();
    }

    /**
     * Writes length bytes of data starting at offset and blocks until all are written, the stop
     * event is set or an error occurs; it returns 0 or the Win32 last-error code.
     */
    public int write(final byte[] data, final int offset, final int length) {
        if (log.isDebugEnabled()) {
            log.debug("Sending {} bytes: {}", length, hex(data, offset, length));
        }

        boolean result;

        // The slice is copied to the start of the block, so later WriteFile calls address the
        // unsent bytes by bytesWritten.
        final Memory memory = memoryPool.acquire(data.length);

        try {
            log.debug("Using memory for write {}", memory);
            memory.write(0, data, offset, length);

            WinBase.OVERLAPPED overlapped = new WinBase.OVERLAPPED();
            overlapped.clear();
            // The write event is auto-reset, so the wait that consumes one completion leaves it
            // clear for the next chunk.
            overlapped.hEvent = hEvents.hWriteEvent;
            // WriteFile sees only the native OVERLAPPED, so the event is pushed there now; read()
            // later pulls back the fields the system updates.
            overlapped.write();

            int bytesWritten = 0;
            int size = length;
            while (true) {
                // No byte-count pointer is passed because the I/O is overlapped; the count comes
                // from GetOverlappedResult.
                result = Kernel32.INSTANCE.WriteFile(this.hRdp, memory.share(bytesWritten), size, null, overlapped.getPointer());
                final IntByReference lNumberOfBytesWritten = new IntByReference();

                if (!result) {
                    overlapped.read();

                    final int error = Kernel32.INSTANCE.GetLastError();
                    // ERROR_IO_PENDING is not a failure: the write continues in the background and
                    // completes on the write event.
                    if (error == WinError.ERROR_IO_PENDING) {
                        if (log.isTraceEnabled()) {
                            log.trace("WriteFile got IO_PENDING (status_pending? {}).", overlapped.Internal.longValue() == WinNT.STATUS_PENDING);
                        }

                        log.debug("Will wait for pending write.");

                        // Index 0 is the write event and index 1 the stop event, so close can
                        // interrupt an indefinite wait.
                        final int rc = Kernel32.INSTANCE.WaitForMultipleObjects(hEvents.nCount, hEvents.hWriteEvents, false, WinBase.INFINITE);
                        if (rc == WinBase.WAIT_FAILED) {
                            log.warn("Wait for pending write failed.");
                            result = false;
                        } else if (rc > WinBase.WAIT_OBJECT_0) {
                            log.debug("Stop waiting for pending write signaled.");
                            cancelPending(overlapped);
                            result = false;
                        } else {
                            log.debug("Wait for pending write signaled. Getting overlapped result.");
                            overlapped.read();
                            // The event is already signaled, so waiting here returns at once with
                            // the count in lNumberOfBytesWritten.
                            result = Kernel32.INSTANCE.GetOverlappedResult(this.hRdp, overlapped, lNumberOfBytesWritten, true);
                        }
                    } else {
                        // Any other error ends the write without a retry.
                        log.warn("WriteFile got error. code: {}", error);
                        result = false;
                    }
                } else {
                    log.debug("WriteFile got success. Getting overlapped result.");
                    overlapped.read();
                    // An immediate success also reads the count through GetOverlappedResult, which
                    // covers a partial write.
                    result = Kernel32.INSTANCE.GetOverlappedResult(this.hRdp, overlapped, lNumberOfBytesWritten, true);
                }

                // On the wait-failed, stop and error paths nothing set the reference, so it reads
                // 0.
                int bytes = lNumberOfBytesWritten.getValue();
                log.debug("{} bytes written (success? {})", bytes, result);

                if (!result) {
                    break;
                }

                // Partial writes loop: with length 10000 and 4096 written, bytesWritten becomes
                // 4096, size 5904, and the next WriteFile starts 4096 bytes into the block.
                bytesWritten += bytes;
                size = length - bytesWritten;
                if (bytesWritten >= length) {
                    break;
                }
            }
        } finally {
            // Runs on every exit; in the stop case cancelPending has already waited until the
            // system stopped using the block.
            memoryPool.release(memory);
        }

        // result holds the outcome of the last attempt: a failure returns the Win32 last-error
        // code, and success returns 0.
        if (!result) {
            log.error("Error writing to dynamic channel {}", Kernel32.INSTANCE.GetLastError());
            return Kernel32.INSTANCE.GetLastError();
        }

        return 0;
    }

    /**
     * Tells read whether to go on: expectMoreData continues with code 0, and stopReading ends the
     * read either with a Throwable and code -1 or with a caller-given non-negative code.
     */
    static final class ReadResult {
        private final boolean expectingMoreData;
        private final int code;
        private final Throwable error;

        static ReadResult expectMoreData() {
            return new ReadResult(true, 0, null);
        }

        /**
         * Code -1 marks the form that carries a Throwable; Check.notNull rejects a null one.
         */
        static ReadResult stopReading(final Throwable error) {
            return new ReadResult(false, -1, Check.notNull(error, "error"));
        }

        static ReadResult stopReading(final int code) {
            // Passed through Check.notNegative, which keeps it apart from the -1 of the Throwable
            // form.
            return new ReadResult(false, Check.notNegative(code, "code"), null);
        }

        private ReadResult(boolean expectingMoreData, int code, final Throwable error) {
            this.expectingMoreData = expectingMoreData;
            this.code = code;
            this.error = error;
        }

        public boolean isExpectingMoreData() {
            return expectingMoreData;
        }

        public int getCode() {
            return code;
        }

        public Throwable getError() {
            return error;
        }
    }

    @FunctionalInterface
    interface ReadCallback {
        /**
         * Called with each chunk payload and, during timed waits, with an empty buffer after every
         * wait slice; the result decides whether read continues.
         */
        ReadResult onBuffer(final ByteBuffer bb);
    }

    /**
     * Reads one message: it issues overlapped reads of up to one chunk plus header, passes each
     * payload to the callback, and loops while chunks lack the LAST flag. It returns when a last
     * chunk is handled, the callback stops, a too-short read arrives, the stop event is set or an
     * error occurs. A positive waitTimeout polls the callback every waitTimeout milliseconds while
     * a read is pending; zero or less waits indefinitely.
     */
    public ReadResult read(final ReadCallback readCallback, final int waitTimeout) {
        final WinBase.OVERLAPPED overlapped = new WinBase.OVERLAPPED();
        overlapped.clear();
        // Manual-reset event; each ReadFile given an OVERLAPPED resets it when the read starts.
        overlapped.hEvent = this.hEvents.hReadEvent;
        overlapped.write();

        // Holds copies of the parsed header fields, used below for the LAST flag check.
        final Pchannel.CHANNEL_PDU_HEADER pHdr = new Pchannel.CHANNEL_PDU_HEADER();

        // 4104 bytes rounds up to the 5120-byte bucket, so the block is taken from the pool and
        // returned to it.
        final Memory memory = memoryPool.acquire(Pchannel.CHANNEL_PDU_LENGTH);

        try {
            log.debug("Using memory for read {}", memory);

            while (true) {
                // The same OVERLAPPED and block are reused for every chunk, and the block is
                // overwritten from offset 0 each time.
                boolean result = Kernel32.INSTANCE.ReadFile(
                        this.hRdp,
                        memory,
                        Pchannel.CHANNEL_PDU_LENGTH,
                        null,
                        overlapped.getPointer()
                );

                final IntByReference lNumberOfBytesRead = new IntByReference();

                if (!result) {
                    final int error = Kernel32.INSTANCE.GetLastError();
                    if (error == WinError.ERROR_IO_PENDING) {
                        overlapped.read();

                        if (log.isTraceEnabled()) {
                            log.trace("ReadFile got IO_PENDING (status_pending? {}).",
                                    overlapped.Internal.longValue() == WinNT.STATUS_PENDING);
                        }

                        int rc;
                        if (waitTimeout > 0) {
                            while (true) {
                                log.debug("Will wait for pending read for {} ms.", waitTimeout);
                                rc = Kernel32.INSTANCE.WaitForMultipleObjects(hEvents.nCount, hEvents.hReadEvents, false, waitTimeout);

                                // The callback is polled after every slice, whether the slice
                                // ended by timeout, by data or by the stop event.
                                final ReadResult readResult = readCallback.onBuffer(EMPTY_BUFFER);
                                if (!readResult.isExpectingMoreData()) {
                                    // callback asked to stop - cancel the pending read, then return
                                    cancelPending(overlapped);
                                    return readResult;
                                }

                                // Only a timeout repeats the wait; data, stop or a failed wait
                                // leaves the loop with rc for the checks below.
                                if (rc != WinError.WAIT_TIMEOUT) {
                                    break;
                                }
                            }
                        } else {
                            log.debug("Will wait for pending read.");
                            rc = Kernel32.INSTANCE.WaitForMultipleObjects(hEvents.nCount, hEvents.hReadEvents, false, WinBase.INFINITE);
                        }

                        if (rc == WinBase.WAIT_FAILED) {
                            log.warn("Wait for pending read failed.");
                            result = false;
                        } else if (rc > WinBase.WAIT_OBJECT_0) {
                            log.debug("Stop waiting for pending read signaled.");
                            cancelPending(overlapped);
                            result = false;
                        } else {
                            log.debug("Wait for pending read signaled. Getting overlapped result.");
                            overlapped.read();
                            result = Kernel32.INSTANCE.GetOverlappedResult(this.hRdp, overlapped, lNumberOfBytesRead, true);
                        }
                    } else {
                        log.warn("ReadFile got error. code: {}", error);
                        result = false;
                    }
                } else {
                    log.debug("ReadFile got success. Getting overlapped result.");
                    overlapped.read();
                    result = Kernel32.INSTANCE.GetOverlappedResult(this.hRdp, overlapped, lNumberOfBytesRead, true);
                }

                log.debug("{} bytes read (success? {})", lNumberOfBytesRead.getValue(), result);

                if (!result) {
                    // The Win32 error code becomes the stop code.
                    return ReadResult.stopReading(Kernel32.INSTANCE.GetLastError());
                } else {
                    // Payload size is the bytes read minus the 8-byte header: a full 4104-byte
                    // read gives 4096, a bare header gives 0, and a 5-byte read gives -3.
                    int packetSize = lNumberOfBytesRead.getValue() - Pchannel.CHANNEL_PDU_HEADER_SIZE;
                    if (packetSize < 0) {
                        log.error("Too few bytes {}", packetSize);
                        // A read too short to hold a header is dropped and read returns as if the
                        // message had ended, leaving the caller to call read again.
                        return ReadResult.expectMoreData();
                    }

                    // Header fields are read in native byte order straight from the block at
                    // offsets 0 and 4.
                    final int length = memory.getInt(0L);
                    final int flags = memory.getInt(4L);
                    pHdr.length = new WinDef.UINT(length);
                    pHdr.flags = new WinDef.UINT(flags);

                    if (log.isDebugEnabled()) {
                        log.debug("header length: {}", hex(memory.getByteBuffer(0, 4), 0, 4));
                        log.debug("header flags: {}", hex(memory.getByteBuffer(4, 4), 0, 4));
                        log.debug("Received Chunk Header: length: {}, first: {}, last: {}", length,
                                (flags & Pchannel.CHANNEL_FLAG_FIRST) != 0,
                                (flags & Pchannel.CHANNEL_FLAG_LAST) != 0
                        );
                    }

                    // A view onto the pooled block, not a copy: the next chunk overwrites it and
                    // it goes back to the pool when read ends, so the callback must copy anything
                    // it keeps.
                    final ByteBuffer buffer = memory.getByteBuffer(Pchannel.CHANNEL_PDU_HEADER_SIZE, packetSize);

                    if (log.isDebugEnabled()) {
                        final ByteBuffer bb = buffer.asReadOnlyBuffer();
                        log.debug("Received {} bytes: {}", packetSize, hex(bb, bb.position(), bb.remaining()));
                    }

                    final ReadResult readResult = readCallback.onBuffer(buffer);
                    if (!readResult.isExpectingMoreData()) {
                        return readResult;
                    }
                    // else expecting more data

                    if ((0 == (pHdr.flags.intValue() & Pchannel.CHANNEL_FLAG_LAST))) {
                        // expect continuation.
                        continue;
                    }

                    // LAST was set, so this message is complete and the caller decides whether to
                    // read another.
                    return ReadResult.expectMoreData();
                }
            }
        } finally {
            // Runs on every exit, including after a cancelled read that cancelPending has already
            // waited out.
            memoryPool.release(memory);
        }
    }

    /**
     * Reuses native blocks of 4096 to 65536 bytes in 1024-byte steps, with one queue per step. A
     * request below 4096 bytes gets a fresh block of exactly that size, and a request above 65536
     * gets a fresh block rounded up to 1024; neither kind is kept on release.
     */
    static class MemoryPool {
        static class Bucket {
            private final int capacity;
            private final Queue<Memory> queue = new ConcurrentLinkedQueue<>();

            public Bucket(final int capacity) {
                this.capacity = capacity;
            }

            Memory acquire() {
                // Returns null when the queue is empty, and MemoryPool.acquire then allocates.
                return queue.poll();
            }

            void release(Memory memory) {
                // Zeroed before reuse, so a block handed out again holds none of its previous
                // bytes.
                memory.clear();
                queue.offer(memory);
            }
        }

        private final int minCapacity = 4_096;
        private final int maxCapacity = 65_536;

        private final Bucket[] buckets;

        static final int CAPACITY_FACTOR = 1024;

        MemoryPool() {
            // ceil(65536 / 1024) + 1 = 65 buckets, indexed 0 to 64 by capacity / 1024.
            final int length = bucketKeyFor(maxCapacity) + 1;
            buckets = new Bucket[length];
            for (int i = 0; i < length; i++) {
                buckets[i] = new Bucket(capacityFor(i));
            }
        }

        static int bucketKeyFor(final int capacity) {
            // Rounds up: 4096 gives 4, 4097 gives 5, 65536 gives 64.
            return (int) Math.ceil((double) capacity / CAPACITY_FACTOR);
        }

        static int capacityFor(final int bucket) {
            return bucket * CAPACITY_FACTOR;
        }

        private Bucket bucketFor(final int capacity) {
            // Sizes under 4096 are not pooled.
            if (capacity < minCapacity) {
                return null;
            }

            final int bucket = bucketKeyFor(capacity);
            // Keys past 64, meaning sizes over 65536, are not pooled.
            if (bucket >= buckets.length) {
                return null;
            }

            return buckets[bucket];
        }

        public Memory acquire(final int size) {
            // Small requests keep their exact size, and others round up to the next multiple of
            // 1024, so 5000 becomes 5120.
            final int capacity = size < minCapacity
                    ? size
                    : capacityFor(bucketKeyFor(size));

            final Bucket bucket = bucketFor(size);
            if (bucket == null) {
                return newMemory(capacity);
            }

            // A pooled block may be larger than size but never smaller, since each bucket holds
            // blocks of exactly its key times 1024.
            final Memory memory = bucket.acquire();
            if (memory == null) {
                return newMemory(capacity);
            }

            return memory;
        }

        public void release(final Memory memory) {
            if (memory == null) {
                return;
            }

            final long capacity = memory.size();
            // Only blocks whose size is an exact multiple of 1024 are kept, for example 5120 but
            // not 4104, so each bucket holds blocks of exactly its capacity.
            if (capacity != capacityFor(bucketKeyFor((int) capacity))) {
                return;
            }

            // Blocks over 65536 bytes are dropped here, and those under 4096 by bucketFor below.
            if (capacity > maxCapacity) {
                return;
            }

            final Bucket bucket = bucketFor((int) capacity);
            if (bucket == null) {
                return;
            }

            bucket.release(memory);
        }

        private Memory newMemory(final int capacity) {
            return new Memory(capacity);
        }
    }

    /**
     * Cancels the read or write still pending on hRdp and waits until the system is done with it,
     * so its buffer and OVERLAPPED can be released.
     */
    private void cancelPending(final WinBase.OVERLAPPED overlapped) {
        // CancelIoEx fails when no request matches, for example one that already completed; then
        // there is nothing to wait for and the result is ignored.
        if (Kernel32.INSTANCE.CancelIoEx(this.hRdp, overlapped.getPointer())) {
            overlapped.read();
            // Waits, with bWait true, until the cancelled operation finishes; its byte count is
            // discarded.
            Kernel32.INSTANCE.GetOverlappedResult(this.hRdp, overlapped, new IntByReference(), true);
        }
    }

    /**
     * Null until connect duplicates the handle, and again after close.
     */
    WinNT.HANDLE getHandle() {
        return this.hRdp;
    }

    @Override
    public void close() {
        if (hEvents != null) {
            final WinNT.HANDLE hStopEvent = hEvents.hStopEvent;

            // Setting the stop event first wakes any read or write blocked in
            // WaitForMultipleObjects, which then cancels its pending I/O; the handles are closed
            // right after.
            if (!Kernel32.INSTANCE.SetEvent(hStopEvent)) {
                final int error = Kernel32.INSTANCE.GetLastError();
                log.error("Error [{}] while setting stop event", error);
            }
        }

        closeWtsHandle();
    }

    /**
     * Closes the duplicated file handle, the events and the channel, and clears them, so getHandle
     * returns null and a second close or a later connect closes nothing twice.
     */
    private void closeWtsHandle() {
        if (hRdp != null) {
            Kernel32.INSTANCE.CloseHandle(hRdp);
            this.hRdp = null;
        }

        if (hEvents != null) {
            Kernel32.INSTANCE.CloseHandle(hEvents.hReadEvent);
            Kernel32.INSTANCE.CloseHandle(hEvents.hWriteEvent);
            Kernel32.INSTANCE.CloseHandle(hEvents.hStopEvent);
            this.hEvents = null;
        }

        if (hWtsHandle != null) {
            // A failed close is only logged; the field is still cleared, so the close is not
            // retried.
            if (!Wtsapi32.INSTANCE.WTSVirtualChannelClose(hWtsHandle)) {
                final int error = Kernel32.INSTANCE.GetLastError();

                log.warn("Error [{}] while closing virtual channel ", error);
            }
            this.hWtsHandle = null;
        }
    }
}
