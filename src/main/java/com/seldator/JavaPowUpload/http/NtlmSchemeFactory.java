/*
 * Builds a fresh NTLM auth scheme backed by a JcifsNtlmEngine on each call, without using the
 * given params.
 */
package com.seldator.JavaPowUpload.http;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.params.HttpParams;

public class NtlmSchemeFactory implements AuthSchemeFactory {

	public AuthScheme newInstance(final HttpParams params) {
		return new NTLMScheme(new JcifsNtlmEngine());
	}

}
