/*
 * Byte-array upload part that writes its content in chunks and reports each chunk's size to an
 * UploadListener, which can stop the write midway. Once writing stops, any bytes still short of
 * expectedLength are reported in one final call.
 */
package com.seldator.JavaPowUpload.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.mime.content.ByteArrayBody;

@SuppressWarnings("deprecation")
public class ProgressByteArrayBody extends ByteArrayBody {

	private UploadListener progressListener;
	/**
	 * A negative value turns off the final catch-up report.
	 */
	private int expectedLength = -1;
	private final byte[] content;

	public ProgressByteArrayBody(byte[] bytes, UploadListener progressListener,
			int expectedLength, String fileName) {
		super(bytes, "application/octet-stream", fileName);
		this.content = bytes;
		this.progressListener = progressListener;
		this.expectedLength = expectedLength;
	}

	public long getContentLength() {
		return content.length;
	}

	public byte[] getContent() {
		return content;
	}

	public void writeTo(OutputStream outstream) throws IOException {
		if (outstream == null) {
			throw new IllegalArgumentException("Output stream may not be null");
		}
		InputStream instream = new ByteArrayInputStream(getContent());
		try {
			byte[] buffer = new byte[16048];
			int count;
			int total = 0;
			boolean cancel = false;
			// Example: 40000 bytes give reads of 16048, 16048 and 7904, each reported to the
			// listener before it is written.
			while ((count = instream.read(buffer)) != -1) {
				if (progressListener != null) {
					// The listener returns true to abort the upload
					cancel = progressListener.onProgress(count);
				}

				// A cancelled chunk has already been reported but is not written or added to
				// total.
				if (cancel) {
					break;
				}
				outstream.write(buffer, 0, count);
				total += count;
			}

			// Report the bytes that were not written so progress reaches the expected total
			if (progressListener != null && expectedLength >= 0 && expectedLength > total) {
				progressListener.onProgress(expectedLength - total);
			}
			outstream.flush();
		} finally {
			instream.close();
		}
	}
}
