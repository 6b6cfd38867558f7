/*
 * Keeps one model per class as UTF-8 JSON text, and readModel returns that raw text for the caller
 * to parse. Both public methods are synchronized on the class, so within one process a read never
 * overlaps a saveModel write.
 */
package br.com.quadevo.mdm.libs.android.core.storage;

import android.content.Context;
import android.util.Log;

import br.com.quadevo.mdm.libs.android.core.Logger;
import br.com.quadevo.mdm.libs.android.core.json.JsonSerializable;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stored models, one JSON file per model class in the app's files folder.
 */
public final class FileManager {

    private FileManager() {
    }

    /** The stored JSON of that model class, or "" when none is stored. */
    public static synchronized String readModel(Context context, Class<?> modelClass) {
        File file = file(context, modelClass);
        if (!file.isFile()) {
            return "";
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.log(e, "mdm-core", Log.INFO);
            return "";
        }
    }

    public static synchronized void saveModel(Context context, JsonSerializable model) {
        File file = file(context, model.getClass());
        try {
            // Creates the mdm folder on the first save; Files.write throws when the parent folder
            // is missing.
            Files.createDirectories(file.getParentFile().toPath());
            // Overwrites the whole file, so it holds only the latest model's JSON.
            Files.write(file.toPath(), model.toJson().toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.log(e, "mdm-core", Log.INFO);
        }
    }

    private static File file(Context context, Class<?> modelClass) {
        // The name is the simple class name only, so two model classes with the same simple name
        // in different packages share one file.
        return new File(new File(context.getFilesDir(), "mdm"), modelClass.getSimpleName() + ".json");
    }
}
