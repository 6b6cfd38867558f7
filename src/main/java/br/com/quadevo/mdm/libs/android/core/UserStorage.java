package br.com.quadevo.mdm.libs.android.core;

import android.content.Context;
import android.util.Log;

import br.com.quadevo.mdm.libs.android.core.models.MDMUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The started user (ids and endpoints), kept as its JSON in the library's preferences.
 */
public final class UserStorage {

    /**
     * Shared with QueueStorage and ConfigManager. Renaming it loses the stored user, queue and
     * settings.
     */
    static final String PREFERENCES = "mdm_core";
    private static final String KEY_USER = "user";

    private UserStorage() {
    }

    /** The stored user, or null when none was saved. */
    public static MDMUser getUser(Context context) {
        String json = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_USER, null);
        if (json == null) {
            return null;
        }
        // Unreadable JSON is logged and reported as no user, the same as nothing saved.
        try {
            return new MDMUser(new JSONObject(json));
        } catch (JSONException e) {
            Logger.log(e, "mdm-core", Log.INFO);
            return null;
        }
    }

    public static void saveUser(MDMUser user, Context context) {
        // commit writes synchronously, so getUser sees the new user right after.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(KEY_USER, user.toJson().toString()).commit();
    }
}
