/*
 * Wraps an in-memory chunk of bytes as a multipart body part and writes it in pieces of up to
 * 16048 bytes. The listener is asked about each piece before it is written, and it can stop the
 * write. When the write ends short of expectedLength, the shortfall is reported to the listener in
 * one last call.
 */
package com.seldator.JavaPowUpload.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.content.ByteArrayBody;

public class ChunkedFileBody extends ByteArrayBody {

    private final byte[] data;
    private UploadListener listener;
    /**
     * A value of -1 turns off the final shortfall report.
     */
    private int expectedLength = -1;

    public ChunkedFileBody(byte[] data, UploadListener listener, int col, String fileName) {
        super(data, "application/octet-stream", fileName);

        this.data = data;
        this.listener = listener;
        expectedLength = col;
    }

    public long getContentLength() {
        return data.length;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public void writeTo(final OutputStream out) throws IOException {
        if (out == null) {
            throw new IllegalArgumentException("Output stream may not be null");
        }

        ByteArrayInputStream in = new ByteArrayInputStream(getData());
        try {
            byte[] tmp = new byte[16048];
            int l;
            boolean stop = false;
            int count = 0;
            while ((l = in.read(tmp)) != -1) {
                if (listener != null) {
                     // The listener sees each piece before it is written, so returning true drops
                     // that piece unsent.
                     stop = listener.onProgress(l);
                }
                if (stop) {
                    break;
                }

                out.write(tmp, 0, l);
                // Only bytes actually written are counted, so the shortfall is measured against
                // real output. For example, if expectedLength is 50000 and the loop stops after
                // two pieces, count is 32096 and 17904 is reported.
                count += l;
            }
            // Report the bytes that were not sent so progress still reaches the expected length
            if (listener != null && expectedLength >= 0 && expectedLength > count) {
                listener.onProgress(expectedLength - count);
            }
            out.flush();
        } finally {
            in.close();
        }
    }
}
