package br.com.quadevo.mdm.libs.android.core;

import android.util.Log;

/**
 * The library's log: every module writes its errors here under its own tag ("mdm-core",
 * "mdm-notification", ...) with an android.util.Log priority.
 */
public final class Logger {

    private Logger() {
    }

    /**
     * Writes the whole stack trace as one entry. level is a Log priority such as Log.INFO.
     */
    public static void log(Throwable t, String tag, int level) {
        Log.println(level, tag, Log.getStackTraceString(t));
    }
}
