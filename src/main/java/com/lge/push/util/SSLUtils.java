/*
 * Supplies the TLS socket factory and host-name check for HTTPS connections. getSSLSocketFactory
 * reads the key-store asset named by the current PushController configuration on every call, and
 * falls back to the default factory when there is no configuration or no file name. Every
 * key-store, certificate or I/O error is thrown on to the caller.
 */
package com.lge.push.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import com.lge.push.core.PushConfig;
import com.lge.push.core.PushController;

/**
 * TLS set-up of the posts and downloads: the servers are trusted through the key store that the
 * push configuration names in the app's assets, or through the platform's trust store when it
 * names none.
 */
public class SSLUtils {

    /**
     * Created lazily under the class lock in getInstance; it holds no other state.
     */
    private static SSLUtils sInstance;

    public static synchronized SSLUtils getInstance() {
        if (sInstance == null) {
            sInstance = new SSLUtils();
        }
        return sInstance;
    }

    public HostnameVerifier getHostnameVerifier() {
        return HttpsURLConnection.getDefaultHostnameVerifier();
    }

    public SSLSocketFactory getSSLSocketFactory(Context context) throws KeyStoreException,
            CertificateException, NoSuchAlgorithmException, IOException, KeyManagementException {
        PushConfig config = PushController.getInstance().getConfig();
        String keyFile = config != null ? config.getSslKeyFileName() : null;
        if (keyFile == null) {
            return (SSLSocketFactory) SSLSocketFactory.getDefault();
        }
        // The asset must be in the platform's default key-store type; a missing asset throws
        // IOException from open.
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = context.getAssets().open(keyFile)) {
            String password = config.getSslKeyFilePassword();
            // A null password loads the store without checking its integrity.
            keyStore.load(in, password != null ? password.toCharArray() : null);
        }
        TrustManagerFactory trustManagerFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The factory built from this store trusts only the certificates in it, not the platform's
        // trust store as well.
        trustManagerFactory.init(keyStore);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // No key managers are given, so no client certificate is offered; the null random source
        // means the default one is used.
        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
        return sslContext.getSocketFactory();
    }
}
