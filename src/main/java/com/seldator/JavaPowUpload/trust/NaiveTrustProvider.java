package com.seldator.JavaPowUpload.trust;

import java.security.AccessController;
import java.security.Provider;

/**
 * Security provider that offers the trust manager factory "NaiveTrustAlgorithm", whose trust
 * manager accepts every certificate (used for self-signed server certificates).
 */
public final class NaiveTrustProvider extends Provider {

	private static final long serialVersionUID = 1L;

	public NaiveTrustProvider() {
		super("NaiveTrustProvider", "1.0",
				"Trust manager factory that accepts every certificate");
		AccessController.doPrivileged(new ProviderRegistrar(this));
	}
}
