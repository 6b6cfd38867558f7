package com.lge.gcm.client.core;

import android.content.Context;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

/**
 * Per-sender settings: project number, app server URL and the JSON payload sent on registration,
 * plus HTTP client options.
 */
public abstract class GCMConfig {
    public static final int HTTP = 1;
    public static final int HTTPS = 2;

    /**
     * Starts as HTTP.
     */
    private int mConnectionMode = HTTP;
    private HostnameVerifier mHostnameVerifier;
    private SSLSocketFactory mSLLSocketFactory;

    /**
     * GCMRegister stores this object and adds the project number and server URL keys to it.
     */
    public abstract JSONObject getJsonPayLoad(Context c);

    public abstract String getUrlServer();

    public abstract String getProjectNumber();

    protected HostnameVerifier getHostVerifier() {
        return mHostnameVerifier;
    }


    /**
     * Set the Hostname Verifier
     *
     * @param hostnameVerifier HostnameVerifier to set
     */
    public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        mHostnameVerifier = hostnameVerifier;
    }

    /**
     * Set into the HTTP Client the connection mode (ssl or no)
     *
     * @param connectionMode
     *      GCMConfig#HTTP -> set http mode
     *      GCMConfig#HTTPS -> set https mode
     */
    public final void configureHttpClient(int connectionMode) {
        // Values other than HTTP or HTTPS are ignored and the current mode is kept.
        switch (connectionMode){
            case HTTP:
                mConnectionMode = HTTP;
                break;
            case HTTPS:
                mConnectionMode = HTTPS;
                break;
            default:
                break;
        }
    }

    /**
     * Get the connection mode of the HTTP Client
     *
     * @return GCMConfig#HTTP or GCMConfig#HTTPS
     */
    public int getConnectionMode() {
        return mConnectionMode;
    }

    /**
     * Get the SSL Socket Factory to set in HTTP Client
     *
     * @return Valid SSL Socket Factory
     */
    public SSLSocketFactory getSSLSocketFactory() {
        // Stays null until setSSLSocketFactory is called.
        return mSLLSocketFactory;
    }

    /**
     * Set the SSL Socket Factory to set in HTTP Client
     *
     * @param factory Valid SSL Socket Factory
     */
    public void setSSLSocketFactory(SSLSocketFactory factory) {
        mSLLSocketFactory = factory;
    }

}
