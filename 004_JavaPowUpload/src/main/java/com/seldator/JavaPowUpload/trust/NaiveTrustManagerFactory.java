/*
 * Supplies a trust manager factory that passes every request to a PKIX TrustManagerFactory it
 * creates itself. Either engineInit overload builds and initialises that delegate, and
 * engineGetTrustManagers returns the delegate's trust managers. If engineGetTrustManagers runs
 * before any init call, it first creates a delegate from a null key store.
 */
package com.seldator.JavaPowUpload.trust;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;

public final class NaiveTrustManagerFactory
extends TrustManagerFactorySpi {
    /**
     * Set by the latest init call; stays null until then.
     */
    private TrustManagerFactory delegate;

    @Override
    protected final void engineInit(KeyStore keyStore) {
        this.delegate = createDelegate(keyStore);
    }

    @Override
    protected final void engineInit(ManagerFactoryParameters managerFactoryParameters) {
        TrustManagerFactory factory = newPkixFactory();
        try {
            factory.init(managerFactoryParameters);
        } catch (InvalidAlgorithmParameterException e) {
            // This override declares no checked exception, so bad parameters reach the caller
            // unchecked.
            throw new IllegalArgumentException(e);
        }
        this.delegate = factory;
    }

    @Override
    protected final TrustManager[] engineGetTrustManagers() {
        // With no prior init, a null key store makes PKIX use the platform's default trust
        // material.
        if (this.delegate == null) {
            this.delegate = createDelegate(null);
        }
        return this.delegate.getTrustManagers();
    }

    private static TrustManagerFactory createDelegate(KeyStore keyStore) {
        TrustManagerFactory factory = newPkixFactory();
        try {
            factory.init(keyStore);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return factory;
    }

    private static TrustManagerFactory newPkixFactory() {
        try {
            return TrustManagerFactory.getInstance("PKIX");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
