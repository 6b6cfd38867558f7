package com.lge.advertisementwidget.core.post;

import com.lge.advertisementwidget.application.WidgetApplication;
import com.lge.advertisementwidget.core.gcm.WidgetConfig;
import com.lge.advertisementwidget.util.UserInformation;
import com.lge.gcm.client.core.GCMRegister;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Download package confirm post
 */
public class PackageDownloadConfirmPost extends WidgetGenericPost {

    private String mPackageHash;
    private String mPackageId;
    private String mPackageRev;

    /**
     * Download package confirm post constructor.
     * @param pPackageHash The package hash.
     * @param pPackageId The package id.
     * @param pPackageRev The package rev.
     */
    public PackageDownloadConfirmPost(String pPackageHash, String pPackageId, String pPackageRev) {
        mPackageHash = pPackageHash;
        mPackageId = pPackageId;
        mPackageRev = pPackageRev;
    }

    /** @see com.lge.advertisementwidget.core.post.WidgetGenericPost#getPostUrl() */
    @Override
    public String getPostUrl() {
        String baseURL = WidgetApplication.BASE_URL;
        String urlServlet = "/loadbalance/downloadpackageconfirmation";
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

        // The confirmation carries the same hash as the download request, plus the package id and
        // revision that were received.
        jsonObject.put("ANDROID_ID", UserInformation.getAndroidId());
        jsonObject.put("package_hash", mPackageHash);
        jsonObject.put("GCM_ID", registrationId);
        jsonObject.put("package_id", mPackageId);
        jsonObject.put("package_rev", mPackageRev);

        return jsonObject;
    }

}
