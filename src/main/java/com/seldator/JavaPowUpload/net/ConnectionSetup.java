package com.seldator.JavaPowUpload.net;

import com.seldator.JavaPowUpload.trust.NaiveTrustManagerFactory;
import com.seldator.JavaPowUpload.trust.NaiveTrustProvider;

import java.security.Provider;
import java.security.Security;

/**
 * Sets up the JVM-wide network security before the first HTTPS connection.
 */
public class ConnectionSetup {

	/**
	 * @param acceptSelfSigned when true, installs the NaiveTrustProvider in first place (once) and
	 *            makes its trust manager factory the default, so that HTTPS connections accept
	 *            self-signed certificates (Upload.HttpUpload.AcceptSelfSignedCertificates)
	 */
	public static void configure(boolean acceptSelfSigned) {
		if (acceptSelfSigned) {
			Provider p = Security.getProvider("NaiveTrustProvider");
			if (p == null) {
				p = new NaiveTrustProvider();
				Security.insertProviderAt(p, 1);
				Security.setProperty("ssl.TrustManagerFactory.algorithm",
						NaiveTrustManagerFactory.getAlgorithmName());
			}
		}
	}
}
