/*
 * Three string getters are implemented in native-lib, which the static block loads when the class
 * is first used.
 */
package com.lge.advertisementwidget.util;

public final class SecretKeys {

    static {
        System.loadLibrary("native-lib");
    }

    public static final native String getAwsAccessKey();

    public static final native String getAwsSecretKey();

    public static final native String getWidgetServerSslKey();
}
