/*
 * Request entity that holds an in-memory byte array and can be written more than once. writeTo
 * sends the array in pieces of up to 16048 bytes. The listener gets a zero-byte call first and a
 * call after each piece is written, and it can stop the write at any of these points. When the
 * write stops early, the unsent remainder up to expectedLength is reported in one call.
 */
package com.seldator.JavaPowUpload.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.ByteArrayEntity;

public class ChunkedFileEntity extends ByteArrayEntity {

    private UploadListener listener;
    private int expectedLength = -1;

    public ChunkedFileEntity(byte[] bytes, UploadListener listener, int expectedLength) {
        super(bytes);
        this.listener = listener;
        this.expectedLength = expectedLength;
    }

    @Override
    public boolean isRepeatable() {
        // The content stays in memory and getContent returns a fresh stream, so a retry can resend
        // the same bytes.
        return true;
    }

    @Override
    public long getContentLength() {
        return content.length;
    }

    @Override
    public InputStream getContent() {
        return new ByteArrayInputStream(content);
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        if (outstream == null) {
            throw new IllegalArgumentException("Output stream may not be null");
        }

        if (content == null) {
            throw new IllegalStateException("Content must be set before entity is written");
        }
        byte[] buffer = new byte[16048];
        int total = 0;
        boolean stop = false;
        ByteArrayInputStream inStream = new ByteArrayInputStream(content);
        if (listener != null) {
            // This zero-byte call lets the listener cancel before any data goes out.
            stop = listener.onProgress(0);
        }
        int count;
        // A piece is read before stop is checked, so after a stop one more piece is read but never
        // written.
        while ((count = inStream.read(buffer)) >= 0 && !stop) {
            outstream.write(buffer, 0, count);
            total += count;
            if (listener != null) {
                // Progress is reported after the write here, so every count the listener sees was
                // really sent.
                stop = listener.onProgress(count);
            }
        }
        // Report the bytes that were not sent so progress still reaches the expected length
        if (listener != null && expectedLength >= 0 && expectedLength > total) {
            // For example, with expectedLength 40000 and a stop after the first piece, total is
            // 16048 and 23952 is reported.
            listener.onProgress(expectedLength - total);
        }
        outstream.flush();
    }

    @Override
    public boolean isStreaming() {
        return false;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
