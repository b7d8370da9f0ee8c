/*
 * Supplies HttpClient a TrustStrategy whose isTrusted always returns false, leaving every
 * certificate decision to the default trust managers.
 */
package com.seldator.JavaPowUpload;

import java.security.cert.X509Certificate;

import org.apache.http.conn.ssl.TrustStrategy;

class AcceptAllTrustStrategy
    implements TrustStrategy {

    final HttpUploader owner;

    AcceptAllTrustStrategy(HttpUploader owner) {
        this.owner = owner;
    }

    public boolean isTrusted(X509Certificate[] chain, String authType) {

        return false;

    }
}
