/*
 * Builds the unregister post: a single ANDROID_ID field sent to the config's delete-register URL,
 * or to an empty URL when no config is loaded.
 */
package com.lge.push.manager;

import android.content.Context;
import android.provider.Settings;

import com.lge.push.core.PushController;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that creates a post to server that informs client unregistration data.
 */
public class PostDeleteRegister extends PushGenericPost {

    @Override
    public String getPostUrl() {
        return PushController.getInstance().getConfig() != null ? PushController.getInstance().getConfig().getDeleteRegisterUrl() : "";
    }

    @Override
    public JSONObject buildPostData() throws JSONException {
        Context context = getApplicationContext();
        // This value is read straight from Settings.Secure, unlike the download posts, which use
        // PushConfig.getAndroidId().
        String deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        JSONObject postDic = new JSONObject();
        postDic.put("ANDROID_ID", deviceID);

        return postDic;
    }

}
