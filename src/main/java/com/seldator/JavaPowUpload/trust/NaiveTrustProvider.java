package com.seldator.JavaPowUpload.trust;

import java.security.AccessController;
import java.security.Provider;

/**
 * Security provider that offers the trust manager factory "NaiveTrustAlgorithm", whose trust
 * manager accepts a self-signed server certificate and checks every other one as the platform does.
 */
public final class NaiveTrustProvider extends Provider {

	private static final long serialVersionUID = 1L;

	public NaiveTrustProvider() {
		super("NaiveTrustProvider", "1.0",
				"Trust manager factory that accepts self-signed certificates");
		AccessController.doPrivileged(new ProviderRegistrar(this));
	}
}
