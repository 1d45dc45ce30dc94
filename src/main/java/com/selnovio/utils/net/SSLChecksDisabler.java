/*
 * Installs process-wide defaults for HttpsURLConnection: a TLS socket factory whose trust manager
 * accepts every certificate chain, and a hostname verifier that accepts every name. The defaults
 * apply to connections created after the call, because each connection takes the defaults when it
 * is constructed.
 */
package com.selnovio.utils.net;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Makes HttpsURLConnection accept every certificate and host name from now on. Meant for test
 * servers with self-signed certificates only.
 */
public final class SSLChecksDisabler {
    private SSLChecksDisabler() {
    }

    public static void disableSSLChecks() throws NoSuchAlgorithmException, KeyManagementException {
        // Both check methods return without throwing, which is how an X509TrustManager accepts a
        // chain.
        TrustManager[] trustAllManagers = new TrustManager[]{
            new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    // An empty array names no accepted issuers when a client certificate is
                    // chosen.
                    return new X509Certificate[0];
                }
            }
        };

        SSLContext sslContext = SSLContext.getInstance("TLS");
        // A null key manager array means no client certificate is offered during the handshake.
        sslContext.init(null, trustAllManagers, new SecureRandom());
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

        HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        });
    }
}
