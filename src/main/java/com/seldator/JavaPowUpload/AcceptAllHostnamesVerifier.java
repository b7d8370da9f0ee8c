/*
 * Verifies HTTPS host names by delegating each check to the default HttpsURLConnection verifier
 * captured at construction.
 */
package com.seldator.JavaPowUpload;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

// Checks host names against the server certificate through the platform's default verifier
class AcceptAllHostnamesVerifier implements HostnameVerifier
{
	final Manager manager;

	private final HostnameVerifier platformVerifier;

	AcceptAllHostnamesVerifier(Manager manager)
	{
		this.manager = manager;
		this.platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
	}

	public boolean verify(String hostname, SSLSession session)
	{
		// Rejects every host when no default was captured, or when the captured default is this
		// same object, which would otherwise make verify call itself without end.
		if (this.platformVerifier == null || this.platformVerifier == this)
		{
			return false;
		}
		return this.platformVerifier.verify(hostname, session);
	}
}
