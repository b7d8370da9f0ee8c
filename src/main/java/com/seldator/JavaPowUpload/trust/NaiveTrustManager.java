package com.seldator.JavaPowUpload.trust;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that accepts a server's lone self-signed certificate; every other chain takes the
 * platform's PKIX check.
 */
public final class NaiveTrustManager
implements X509TrustManager {
    /** The platform's PKIX trust manager, made at the first chain that is not self-signed. */
    private X509TrustManager platform;

    @Override
    public final void checkClientTrusted(X509Certificate[] certificates, String authType) {
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
        try {
            if (certificates.length == 1) {
                certificates[0].checkValidity();
                certificates[0].verify(certificates[0].getPublicKey());
                return;
            }
        } catch (GeneralSecurityException e) {
            // not a valid self-signed certificate: the platform's check decides
        }
        if (platform == null) {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance("PKIX");
                factory.init((KeyStore) null);
                platform = (X509TrustManager) factory.getTrustManagers()[0];
            } catch (GeneralSecurityException e) {
                throw new CertificateException(e);
            }
        }
        platform.checkServerTrusted(certificates, authType);
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        return null;
    }
}
