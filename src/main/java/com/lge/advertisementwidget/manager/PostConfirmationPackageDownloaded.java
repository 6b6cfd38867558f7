/*
 * Tells the server's download-confirmation endpoint that a package was fetched. It sends the
 * Android ID, the registration id from GCMRegister for the configured project number, and the
 * package hash, id and revision given to the constructor.
 */
package com.lge.advertisementwidget.manager;

import com.lge.advertisementwidget.application.WidgetApplication;
import com.lge.advertisementwidget.core.gcm.WidgetConfig;
import com.lge.advertisementwidget.util.UserInformation;
import com.lge.gcm.client.core.GCMRegister;

import org.json.JSONException;
import org.json.JSONObject;

public class PostConfirmationPackageDownloaded extends WidgetGenericPost {

	private String mPackageHash;
	private String mPackageId;
	private String mPackageRev;

	/**
	 * All three values are sent as strings. FileManager passes an empty hash when none is stored
	 * for the package.
	 */
	public PostConfirmationPackageDownloaded(String packageHash, String id, String rev) {
		this.mPackageHash = packageHash;
		this.mPackageId = id;
		this.mPackageRev = rev;
	}

	@Override
	public String getPostUrl() {
		return WidgetApplication.BASE_URL + "/loadbalance/downloadpackageconfirmation";
	}

	@Override
	public JSONObject buildPostData() throws JSONException {
		WidgetConfig gcmConfiguration = new WidgetConfig();
		String registrationId = new GCMRegister(getApplicationContext()).getRegistrationId(gcmConfiguration.getProjectNumber());
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("ANDROID_ID", UserInformation.getAndroidId());
		jsonObject.put("package_hash", mPackageHash);
		jsonObject.put("GCM_ID", registrationId);
		jsonObject.put("package_id", mPackageId);
		jsonObject.put("package_rev", mPackageRev);
		return jsonObject;
	}
}
