package com.seldator.JavaPowUpload.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.mime.content.ByteArrayBody;

@SuppressWarnings("deprecation")
public class ProgressByteArrayBody extends ByteArrayBody {

	private UploadListener progressListener;
	private int expectedLength = -1;
	private final byte[] content;

	public ProgressByteArrayBody(byte[] bytes, UploadListener progressListener,
			int writeDataCount, String fileName) {
		super(bytes, "application/octet-stream", fileName);
		this.content = bytes;
		this.progressListener = progressListener;
		this.expectedLength = writeDataCount;
	}

	/**
	 * The length is the real byte count, not expectedLength, so the two may differ.
	 */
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
			// Reads in chunks of up to 16048 bytes, reporting each chunk to the listener before
			// writing it.
			byte[] tmp = new byte[16048];
			int l;
			int totalL = 0;
			boolean cancel = false;
			while ((l = instream.read(tmp)) != -1) {
				if (progressListener != null) {
					// The listener returns true to abort the upload
					cancel = progressListener.onProgress(l);
				}

				// On cancel the current chunk is dropped and nothing further is written.
				if (cancel) {
					break;
				}
				outstream.write(tmp, 0, l);
				totalL += l;
			}

			// Report the bytes that were not written so progress reaches the expected total
			if (progressListener != null && expectedLength >= 0 && expectedLength > totalL) {
				progressListener.onProgress(expectedLength - totalL);
			}
			outstream.flush();
		} finally {
			instream.close();
		}
	}
}
