package com.lge.advertisementwidget.core.post;

import android.util.Log;

import com.lge.advertisementwidget.application.WidgetApplication;
import com.lge.advertisementwidget.util.UserInformation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends an update request with the given device information to the WS.
 */
public class UpdateInformationPost extends WidgetGenericPost{

    private static final String TAG = "<<UpdatePost>>";

    private JSONObject mJsonObject;

    /**
     * Default constructor.
     */
    public UpdateInformationPost() {}

    /**
     * Send an update request. Nothing is sent if the JSON object is null or empty.
     * @param pJsonObject The {@link JSONObject} to be sent.
     * @param pServerResponseListener The {@link OnServerResponseListener}
     */
    public void createAsyncPost(JSONObject pJsonObject, OnServerResponseListener pServerResponseListener) {
        // A null or empty object sends nothing and never calls the listener, so callers must not
        // wait on a response in that case.
        if (pJsonObject != null && pJsonObject.length() > 0) {
            mJsonObject = pJsonObject;
            super.createAsyncPost(pServerResponseListener);
        }
    }

    /** @see com.lge.advertisementwidget.core.post.WidgetGenericPost#getPostUrl() */
    @Override
    public String getPostUrl() {
        String baseURL = WidgetApplication.BASE_URL;
        String urlServlet = "/device/update";
        return baseURL + urlServlet;
    }

    /** @see com.lge.advertisementwidget.core.post.WidgetGenericPost#buildPostData() */
    @Override
    public JSONObject buildPostData() throws JSONException {
        // If buildPostData runs without a prior createAsyncPost, only ANDROID_ID is sent.
        if (mJsonObject == null) {
            mJsonObject = new JSONObject();
        }

        // ANDROID_ID is written into the caller's object itself, so the caller sees it afterwards
        // and an existing ANDROID_ID key is overwritten.
        mJsonObject.put("ANDROID_ID", UserInformation.getAndroidId());

        Log.i(TAG, "UpdateInformationPost - buildPostData - JSON: "
                + mJsonObject.toString());

        return mJsonObject;
    }

}
