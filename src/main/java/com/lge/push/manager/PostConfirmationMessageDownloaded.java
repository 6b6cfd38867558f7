/*
 * Builds the body that tells the server a message package was downloaded. It holds the device's
 * android id, the string passed to the constructor under package_hash, and the GCM registration id
 * for the configured project number. FileManager creates this post after a successful unzip,
 * passing the value it reads from shared preferences under the message's hash key.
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
 * Post returning to server that this message was downloaded in this device.
 */
public class PostConfirmationMessageDownloaded extends PushGenericPost {

    private String mMessageID;

    public PostConfirmationMessageDownloaded(String messageID) {
        super();
        mMessageID = messageID;
    }


    @Override
    public String getPostUrl() {
        return PushController.getInstance().getConfig() != null ? PushController.getInstance().getConfig().getFinishDownloadUrl() : "";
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
            postDic.put("package_hash", mMessageID);
            postDic.put("GCM_ID", registrationId);
        } else {
            Log.e("<PushGenericPost>", "Error in " + "buildPostData" + " - GCMConfig is NULL");
        }


        return postDic;
    }

}
