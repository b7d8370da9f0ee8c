/*
 * Multipart request body whose Content-Type header carries only the form-data type and boundary,
 * never a charset parameter. The shorter constructors pass null boundary and charset, leaving both
 * to the parent entity; the no-argument form also picks strict mode.
 */
package com.seldator.JavaPowUpload.http;

import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

@SuppressWarnings("deprecation")
public class MultipartFormEntity extends MultipartEntity {

    public MultipartFormEntity(final HttpMultipartMode mode,
            final String boundary, final Charset charset) {
        super(mode, boundary, charset);
    }

    public MultipartFormEntity(final HttpMultipartMode mode) {
        this(mode, null, null);
    }

    public MultipartFormEntity() {
        this(HttpMultipartMode.STRICT, null, null);
    }

    /**
     * With boundary "abc" this yields "multipart/form-data; boundary=abc"; the charset argument is
     * ignored.
     */
    @Override
    protected String generateContentType(
            final String boundary, final Charset charset) {
        final StringBuilder buffer = new StringBuilder();
        buffer.append("multipart/form-data; boundary=");
        buffer.append(boundary);
        return buffer.toString();
    }
}
