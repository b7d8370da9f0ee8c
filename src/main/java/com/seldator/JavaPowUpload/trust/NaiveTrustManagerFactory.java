/*
 * A TrustManagerFactory SPI for the "NaiveTrustAlgorithm" algorithm. It ignores both kinds of init
 * input and hands out one new NaiveTrustManager on every request.
 */
package com.seldator.JavaPowUpload.trust;

import java.security.KeyStore;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;

public final class NaiveTrustManagerFactory extends TrustManagerFactorySpi {
    protected void engineInit(ManagerFactoryParameters mgrparams) {}
    protected void engineInit(KeyStore keystore) {}
    protected TrustManager[] engineGetTrustManagers() {
        return new TrustManager[] { new NaiveTrustManager() };
    }
    /**
     * Holds the algorithm name that ProviderRegistrar uses for registration and that
     * NaiveTrustManager checks against.
     */
    public static String getAlgorithmName() { return "NaiveTrustAlgorithm"; }
}
