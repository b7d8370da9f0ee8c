/*
 * Supplies an X509TrustManager that passes every client check, server check and issuer query to
 * the platform's default X.509 trust manager. That manager is found once, on first use, and then
 * kept in a field. If the default algorithm is this package's own naive algorithm, it asks for
 * PKIX instead, because NaiveTrustManagerFactory hands out NaiveTrustManager instances and would
 * otherwise loop back here.
 */
package com.seldator.JavaPowUpload.trust;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class NaiveTrustManager implements X509TrustManager {
    private X509TrustManager platformManager;

    public void checkClientTrusted(X509Certificate[] cert, String s) throws CertificateException {
        platformManager().checkClientTrusted(cert, s);
    }
    public void checkServerTrusted(X509Certificate[] cert, String s) throws CertificateException {
        platformManager().checkServerTrusted(cert, s);
    }
    public X509Certificate[] getAcceptedIssuers() {
        try {
            return platformManager().getAcceptedIssuers();
        } catch (CertificateException e) {
            // getAcceptedIssuers cannot throw CertificateException, so if no platform manager can
            // be built, it reports no issuers rather than failing.
            return new X509Certificate[0];
        }
    }

    /**
     * Synchronized so concurrent first calls build and cache a single delegate; after a failure
     * nothing is cached, so the next call tries again.
     */
    private synchronized X509TrustManager platformManager() throws CertificateException {
        if (platformManager != null) return platformManager;
        try {
            String algorithm = TrustManagerFactory.getDefaultAlgorithm();
            // If the naive algorithm were installed as the default, the factory would return
            // another NaiveTrustManager and the delegation would never reach real checking, so
            // PKIX is used instead.
            if (NaiveTrustManagerFactory.getAlgorithmName().equals(algorithm)) algorithm = "PKIX";
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(algorithm);
            // A null KeyStore makes the JSSE factory load the platform's default trust store.
            tmf.init((KeyStore) null);
            TrustManager[] managers = tmf.getTrustManagers();
            for (int i = 0; i < managers.length; i++) {
                if (managers[i] instanceof X509TrustManager) {
                    platformManager = (X509TrustManager) managers[i];
                    return platformManager;
                }
            }
        } catch (GeneralSecurityException e) {
            // Only the message of the security exception is kept; the original exception is not
            // attached as the cause.
            throw new CertificateException(e.getMessage());
        }
        throw new CertificateException("No X509TrustManager available");
    }
}
