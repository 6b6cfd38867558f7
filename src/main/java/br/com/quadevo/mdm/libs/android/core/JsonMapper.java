package br.com.quadevo.mdm.libs.android.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The one date format and the one Gson instance the models use to write and read their JSON.
 */
public final class JsonMapper {

    /**
     * Z writes the zone offset as +hhmm. Milliseconds are always included.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /**
     * Gson uses the same pattern, so Gson-converted models and hand-written toJson models read
     * each other's dates.
     */
    private static final Gson GSON = new GsonBuilder().setDateFormat(DATE_PATTERN).create();

    private JsonMapper() {
    }

    /** A new instance on each call, as SimpleDateFormat is not thread-safe. */
    public static SimpleDateFormat getDateFormat() {
        // Locale.US keeps the digits and text ASCII whatever the device locale.
        return new SimpleDateFormat(DATE_PATTERN, Locale.US);
    }

    public static Gson getGson() {
        return GSON;
    }
}
