/*
 * A PrivilegedAction that maps the factory's algorithm name to its class name in the given
 * NaiveTrustProvider, under the key "TrustManagerFactory.NaiveTrustAlgorithm". It returns null.
 */
package com.seldator.JavaPowUpload.trust;

import java.security.PrivilegedAction;

class ProviderRegistrar implements PrivilegedAction {
    final NaiveTrustProvider registry;

    ProviderRegistrar(NaiveTrustProvider registry) {
        this.registry = registry;
    }

    public Object run() {
        registry.put("TrustManagerFactory." + NaiveTrustManagerFactory.getAlgorithmName(),
                     NaiveTrustManagerFactory.class.getName());
        return null;
    }
}
