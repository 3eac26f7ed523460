package com.ixrevel.sticky.windows;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.BaseTSD;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A dedicated class, containing the transport message key, and its transport mechanism implementation
 */
class StickyWindowsTransport {
    private static final Logger logger = LoggerFactory.getLogger(StickyWindowsTransport.class);

    private final WinDef.HWND agentHwnd;
    private final int eventMsg;

    /**
     * Creates a new instance of the {@link StickyWindowsTransport} class.
     *
     * @param agentHwnd The window handle of the destination sticky agent.
     * @param eventMsg The message key, passed in the dwData field of every sent message.
     */
    StickyWindowsTransport(WinDef.HWND agentHwnd, int eventMsg) {
        this.agentHwnd = agentHwnd;
        this.eventMsg = eventMsg;
    }

    /**
     * Constructs a new WINAPI message, which is to be sent through Windows Message Pump using the WM_COPYDATA
     * event.
     *
     * @param eventMsg The inner message to be passed to the structure.
     * @param payload The string, which will be sent UTF-8 encoded to the other endpoint.
     * @return The data struct, which is to be sent to WinApi.
     */
    static WinUser.COPYDATASTRUCT createStructuredMessage(int eventMsg, String payload) {
        // payload must not be null. cbData counts UTF-8 bytes, not chars, so "é" is 2 bytes, and
        // no terminating zero is appended.
        final byte[] dataBytes = payload.getBytes(StandardCharsets.UTF_8);
        final int dataSize = dataBytes.length;
        // A Memory cannot be empty, so an empty payload gets one unused byte.
        final Memory dataHandle = new Memory(Math.max(dataSize, 1));
        dataHandle.write(0, dataBytes, 0, dataSize);

        WinUser.COPYDATASTRUCT copyDataStruct = new WinUser.COPYDATASTRUCT();
        copyDataStruct.dwData = new BaseTSD.ULONG_PTR(eventMsg);
        copyDataStruct.cbData = dataSize;
        copyDataStruct.lpData = dataHandle;
        // Copies the Java field values into the struct's native memory. SendMessage passes only
        // the pointer, so without this the receiver would not see dwData, cbData or lpData.
        copyDataStruct.write();

        return copyDataStruct;
    }

    /**
     * Sends the message through Windows Message Pump using the WM_COPYDATA event.
     *
     * @param event Enumeration to differentiate the type of the message.
     * @param data The data to send to the agent window.
     */
    void sendStringEvent(CrossProcessEvent event, String data) {
        Pointer dataHandle = Pointer.NULL;

        try {
            WinUser.COPYDATASTRUCT cds = createStructuredMessage(eventMsg, data);
            // Kept outside the try body so the finally block can free the buffer even if
            // SendMessage throws. It stays NULL if building the message fails.
            dataHandle = cds.lpData;
            WinDef.LRESULT result = User32.INSTANCE.SendMessage(
                                    agentHwnd,
                                    WinUser.WM_COPYDATA,
                                    new WinDef.WPARAM(event.getValue()),
                                    new WinDef.LPARAM(Pointer.nativeValue(cds.getPointer())));
            // The receiver's return value is only logged and is never reported to the caller.
            logger.info("{} result: {}", event, result);
        } finally {
            // SendMessage blocks until the receiver has processed WM_COPYDATA, and that data is
            // valid only during processing, so freeing here is correct.
            if (dataHandle != Pointer.NULL) {
                // free it
                ((Memory) dataHandle).close();
            }
        }
    }
}
