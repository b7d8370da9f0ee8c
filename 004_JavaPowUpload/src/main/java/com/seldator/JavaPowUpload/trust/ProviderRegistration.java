/*
 * Privileged action that puts the naive factory's class name into the given SecurityProvider under
 * the TrustManagerFactory entry, returning null as its result.
 */
package com.seldator.JavaPowUpload.trust;

import java.security.PrivilegedAction;

final class ProviderRegistration
implements PrivilegedAction {
    private SecurityProvider provider;

    ProviderRegistration(SecurityProvider securityProvider) {
        this.provider = securityProvider;
    }

    // Registers the naive trust manager factory under the "NaiveTrustAlgorithm" name.
    public final Object run() {
        this.provider.put("TrustManagerFactory.NaiveTrustAlgorithm", NaiveTrustManagerFactory.class.getName());
        return null;
    }
}
