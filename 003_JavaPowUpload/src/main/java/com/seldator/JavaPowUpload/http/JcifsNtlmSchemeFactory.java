/*
 * Gives HttpClient NTLM auth schemes that run on the JCIFS-backed engine, with a new scheme for
 * each call.
 */
package com.seldator.JavaPowUpload.http;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.params.HttpParams;

public class JcifsNtlmSchemeFactory implements AuthSchemeFactory {

    @Override
    public AuthScheme newInstance(final HttpParams hc) {
        return new NTLMScheme(new JcifsNtlmEngine());
    }
}
