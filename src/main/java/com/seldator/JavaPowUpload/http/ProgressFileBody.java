/*
 * File part that streams a file from disk in pieces of up to 4096 bytes and reports to the
 * listener. The listener gets onStart first and onProgress before each piece is written, and a
 * true result stops the copy. onFinish is called from the finally block once the file stream is
 * closed, so it also runs after a stop or a write failure.
 */
package com.seldator.JavaPowUpload.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.mime.content.FileBody;

public class ProgressFileBody extends FileBody {

    private UploadListener listener;

    public ProgressFileBody(File f, String fileName, UploadListener listener, String charset) {
        super(f, fileName, "application/octet-stream", charset);
        this.listener = listener;
    }

    public UploadListener getListener() {
        return listener;
    }

    @Override
    public void writeTo(final OutputStream out) throws IOException {
        if (out == null) {
            throw new IllegalArgumentException("Output stream may not be null");
        }
        InputStream in = new FileInputStream(getFile());
        try {
            byte[] tmp = new byte[4096];
            int l;
            boolean stop = false;
            if (listener != null) {
                listener.onStart();
            }
            while ((l = in.read(tmp)) != -1) {
                if (listener != null) {
                    // This is counted before writing, so a piece the listener refuses has already
                    // been reported even though it is never sent.
                    stop = listener.onProgress(l);
                }
                if (stop) {
                    break;
                }
                out.write(tmp, 0, l);
            }
            out.flush();
        } finally {
            in.close();
            if (listener != null) {
                listener.onFinish();
            }
        }
    }
}
