package br.com.quadevo.mdm.libs.android.core.utils;

import android.content.Context;

import com.lge.advertisementwidget.util.ServerSetting;

/**
 * Turns a configured endpoint into the address to call: the server setting (system property
 * lge.server) replaces its scheme, host and port when it is set.
 */
public final class UrlResolver {

    private UrlResolver() {
    }

    public static String resolve(Context context, String url) {
        // With no server setting the configured endpoint comes back as given, path included.
        return ServerSetting.apply(url);
    }
}
