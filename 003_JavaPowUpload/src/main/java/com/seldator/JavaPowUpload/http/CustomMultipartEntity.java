/*
 * Multipart entity whose Content-Type header names only the boundary and never adds a charset
 * parameter.
 */
package com.seldator.JavaPowUpload.http;

import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class CustomMultipartEntity extends MultipartEntity {

    public CustomMultipartEntity(HttpMultipartMode mode, final String boundary, final Charset charset) {
        super(mode, boundary, charset);
    }

    public CustomMultipartEntity() {
        // STRICT mode with a null boundary and a null charset hands the choice of both to the
        // parent entity.
        super(HttpMultipartMode.STRICT, null, null);
    }

    @Override
    protected String generateContentType(final String boundary, final Charset charset) {
        StringBuilder buffer = new StringBuilder();
        buffer.append("multipart/form-data; boundary=");
        buffer.append(boundary);
        return buffer.toString();
    }

}
