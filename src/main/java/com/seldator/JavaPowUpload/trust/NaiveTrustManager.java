package com.seldator.JavaPowUpload.trust;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that performs no certificate checks.
 */
public final class NaiveTrustManager
implements X509TrustManager {
    @Override
    public final void checkClientTrusted(X509Certificate[] certificates, String authType) {
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] certificates, String authType) {
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        return null;
    }
}
