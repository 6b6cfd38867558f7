/*
 * Reports the device's banner preference to the server. buildPostData reads the stored
 * BANNER_ENABLED flag and packs it with the Android id into a JSON body, and getPostUrl names the
 * change_push_permission endpoint. createAsyncPost sends the post through the parent class with a
 * listener that records the outcome in the ENABLE_RECEIVER_BANNER preference.
 */
package com.lge.advertisementwidget.core.post;

import android.content.SharedPreferences;
import android.util.Log;

import com.lge.advertisementwidget.application.WidgetApplication;
import com.lge.advertisementwidget.util.UserInformation;
import com.lge.advertisementwidget.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Banner receives configuration post.
 */
public class BannerReceiverPost extends WidgetGenericPost{

    private static final String TAG = BannerReceiverPost.class.getSimpleName();
    public static String RECEIVE_BANNER = "RECEIVE_BANNER";

    public BannerReceiverPost() {}

    /** @see com.lge.advertisementwidget.core.post.WidgetGenericPost#getPostUrl() */
    @Override
    public String getPostUrl() {
        String baseURL = WidgetApplication.BASE_URL;

        return baseURL + "/device/change_push_permission";
    }

    /** @see com.lge.advertisementwidget.core.post.WidgetGenericPost#buildPostData() */
    @Override
    public JSONObject buildPostData() throws JSONException {

        SharedPreferences preferences = Utils.getPreferences();
        // A missing BANNER_ENABLED entry counts as enabled, so a device that never stored the flag
        // reports true.
        Boolean bannerEnabled = preferences.getBoolean("BANNER_ENABLED", true);

        JSONObject jsonObject = new JSONObject();

        jsonObject.put("ANDROID_ID", UserInformation.getAndroidId());
        // The value is sent as the text "true" or "false", not as a JSON boolean.
        jsonObject.put(RECEIVE_BANNER, bannerEnabled.toString());
        Log.d(TAG, "<> buildPostData # JSON : " + jsonObject.toString());

        return jsonObject;
    }

    /** @see com.lge.advertisementwidget.core.post.WidgetGenericPost#createAsyncPost() */
    @Override
    public void createAsyncPost() {
        super.createAsyncPost(new OnServerResponseListener() {

            @Override
            public void onServerResponse(String response) {

                // Save response into preferences
                SharedPreferences preferences = Utils.getPreferences();
                SharedPreferences.Editor editor = preferences.edit();

                // The null test must come first so equals is never called on null. A null or
                // "TIMEOUT" response stores true, and any other response text stores false.
                if (response == null || response.equals("TIMEOUT")) {
                    editor.putBoolean("ENABLE_RECEIVER_BANNER", true);
                } else {
                    //Post success
                    editor.putBoolean("ENABLE_RECEIVER_BANNER", false);
                }
                editor.apply();
            }
        });
    }

}
