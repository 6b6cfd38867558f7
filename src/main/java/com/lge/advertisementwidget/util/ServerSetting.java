package com.lge.advertisementwidget.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The one setting that points the fixed server addresses in the code at another host: the system
 * property {@value #PROPERTY}, for example {@code http://127.0.0.1:8080}. It replaces the scheme,
 * host and port of an address and keeps its path. Unset, every address stays as given.
 */
public final class ServerSetting {

    public static final String PROPERTY = "lge.server";

    /**
     * Matches the scheme, "://" and everything up to the first "/". An address without "://" never
     * matches and is returned unchanged.
     */
    private static final Pattern ORIGIN = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/]+");

    private ServerSetting() {
    }

    public static String apply(String url) {
        String server = System.getProperty(PROPERTY);
        if (server == null || server.isEmpty() || url == null) {
            return url;
        }
        Matcher matcher = ORIGIN.matcher(url);
        return matcher.find() ? server + url.substring(matcher.end()) : url;
    }
}
