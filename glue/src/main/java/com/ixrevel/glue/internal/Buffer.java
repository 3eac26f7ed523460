package com.ixrevel.glue.internal;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * Buffer utility.
 */
public class Buffer {
    /**
     * Reads all bytes of the given input stream.
     *
     * @param in
     *     the input stream
     *
     * @return byte array with the stream's content
     */
    public static byte[] readBytes(InputStream in) {
        // Closing the BufferedInputStream also closes the caller's stream.
        try (BufferedInputStream bis = new BufferedInputStream(in);
             ByteArrayOutputStream bao = new ByteArrayOutputStream(1024)) {

            byte[] chunk = new byte[1024];
            int read;

            while ((read = bis.read(chunk, 0, chunk.length)) != -1) {
                // Writes only the bytes read, since a chunk can be shorter than 1024 bytes.
                bao.write(chunk, 0, read);
            }

            return bao.toByteArray();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
