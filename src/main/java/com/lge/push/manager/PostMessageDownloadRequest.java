/*
 * Builds the request that FileManager.downloadMessage sends before fetching a message's zip. It
 * holds the android id, the message hash under package_hash, and the GCM registration id for the
 * configured project. FileManager starts the download only when the reply, stripped of quotes and
 * newlines, is "ACK"; otherwise it retries after a growing delay.
 */
package com.lge.push.manager;

import android.content.Context;
import android.util.Log;

import com.lge.gcm.client.core.GCMConfig;
import com.lge.gcm.client.core.GCMRegister;
import com.lge.push.core.PushConfig;
import com.lge.push.core.PushController;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that submit request to download a message to server.
 */
public class PostMessageDownloadRequest extends PushGenericPost {

    private String mMessageHash;

    public PostMessageDownloadRequest(String messageHash) {
        super();
        mMessageHash = messageHash;
    }

    @Override
    public String getPostUrl() {
        return PushController.getInstance().getConfig() != null ? PushController.getInstance().getConfig().getRequestDownloadUrl() : "";
    }


    @Override
    public JSONObject buildPostData() throws JSONException {

        Context context = getApplicationContext();

        JSONObject postDic = new JSONObject();
        GCMConfig config = PushController.getInstance().getConfig();

        if (config != null) {
            GCMRegister gcmRegister = new GCMRegister(context);
            String registrationId = gcmRegister.getRegistrationId(config.getProjectNumber());
            postDic.put("ANDROID_ID", PushConfig.getAndroidId());
            postDic.put("package_hash", mMessageHash);
            postDic.put("GCM_ID", registrationId);
        } else {
            Log.e("<PushGenericPost>", "Error in " + "buildPostData" + " - GCMConfig is NULL");
        }

        return postDic;
    }

}
