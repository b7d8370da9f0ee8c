package com.seldator.JavaPowUpload.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BOMInputStream;

/**
 * Reads a text body (e.g. a downloaded XML list) into memory without its byte order mark, so it
 * can be shown as text and still be read as a stream.
 */
public class TextStreamReader extends ByteArrayInputStream {

	private final String charset;

	/**
	 * Reads the whole source and closes it.
	 * 
	 * @param in the source
	 * @param charset the name of the text's character set, e.g. "UTF-8"
	 */
	public TextStreamReader(InputStream in, String charset) throws IOException {
		super(readBody(in));
		this.charset = charset;
	}

	private static byte[] readBody(InputStream in) throws IOException {
		try (InputStream bomless = BOMInputStream.builder().setInputStream(in).get()) {
			return IOUtils.toByteArray(bomless);
		}
	}

	/**
	 * @return the whole text; the stream position is not changed
	 */
	public String readAll() {
		return new String(buf, 0, count, Charset.forName(charset));
	}
}
