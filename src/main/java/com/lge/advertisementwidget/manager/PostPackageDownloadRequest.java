/*
 * Builds the request that reports a download of one package to the server: the target URL is fixed
 * under the application's base URL, and the JSON body pairs the package hash given at construction
 * with this device's Android ID and its GCM registration id. It supplies the two abstract hooks of
 * WidgetGenericPost and keeps no other state.
 */
package com.lge.advertisementwidget.manager;

import com.lge.advertisementwidget.application.WidgetApplication;
import com.lge.advertisementwidget.core.gcm.WidgetConfig;
import com.lge.advertisementwidget.util.UserInformation;
import com.lge.gcm.client.core.GCMRegister;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * This class implements a Post to notify the App Push Server of a download request for a specific package.
 *
 */
public class PostPackageDownloadRequest extends WidgetGenericPost {

    private String mPackageHash;

    public PostPackageDownloadRequest(String packageHash) {
        mPackageHash = packageHash;
    }

    @Override
    public String getPostUrl() {
        return WidgetApplication.BASE_URL + "/loadbalance/downloadrequest";
    }

    @Override
    public JSONObject buildPostData() throws JSONException {

        WidgetConfig gcmConfiguration = new WidgetConfig();
        GCMRegister gcmRegister = new GCMRegister(WidgetApplication.getInstance().getApplicationContext());
        // The registration id is looked up every time the body is built, with the project number
        // from a fresh WidgetConfig, rather than being captured when the request object is
        // created.
        String registrationId = gcmRegister.getRegistrationId(gcmConfiguration.getProjectNumber());

        final JSONObject json = new JSONObject();
        json.put("ANDROID_ID", UserInformation.getAndroidId());
        json.put("package_hash", mPackageHash);
        json.put("GCM_ID", registrationId);

        return json;
    }
}
