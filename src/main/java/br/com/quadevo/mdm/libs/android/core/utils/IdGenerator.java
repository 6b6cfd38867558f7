package br.com.quadevo.mdm.libs.android.core.utils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class IdGenerator {

    private IdGenerator() {
    }

    /** The same text always gives the same id. */
    public static String generateId(String text) {
        // A null text is encoded as "null", so null and "null" give the same id.
        return UUID.nameUUIDFromBytes(String.valueOf(text).getBytes(StandardCharsets.UTF_8)).toString();
    }
}
