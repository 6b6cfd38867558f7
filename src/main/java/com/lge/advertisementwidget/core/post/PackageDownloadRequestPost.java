package com.lge.advertisementwidget.core.post;

import com.lge.advertisementwidget.application.WidgetApplication;
import com.lge.advertisementwidget.core.gcm.WidgetConfig;
import com.lge.advertisementwidget.util.UserInformation;
import com.lge.gcm.client.core.GCMRegister;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Post asking to download a package.
 */
public class PackageDownloadRequestPost extends WidgetGenericPost {

    private String mPackageHash;

    /**
     * Post asking to download a package.
     * @param pPackageHash The package hash code.
     */
    public PackageDownloadRequestPost(String pPackageHash) {
        mPackageHash = pPackageHash;
    }

    /** @see com.lge.advertisementwidget.core.post.WidgetGenericPost#getPostUrl() */
    @Override
    public String getPostUrl() {
        String baseURL = WidgetApplication.BASE_URL;
        String urlServlet = "/loadbalance/downloadrequest";
        return baseURL + urlServlet;
    }

    /** @see com.lge.advertisementwidget.core.post.WidgetGenericPost#buildPostData() */
    @Override
    public JSONObject buildPostData() throws JSONException {
        // GCM_ID is the widget's registration id, read when the body is built.
        String registrationId;
        registrationId = new GCMRegister(WidgetApplication.getInstance().getApplicationContext())
                .getRegistrationId(WidgetConfig.PROJECT_ID);

        // Build json object.
        JSONObject jsonObject = new JSONObject();

        // Only the device id, the package hash and GCM_ID are sent; the server resolves the
        // package from the hash.
        jsonObject.put("ANDROID_ID", UserInformation.getAndroidId());
        jsonObject.put("package_hash", mPackageHash);
        jsonObject.put("GCM_ID", registrationId);

        return jsonObject;
    }
}
