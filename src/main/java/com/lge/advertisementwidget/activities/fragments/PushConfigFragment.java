/*
 * Builds a read-only diagnostics screen for push settings. It inflates a layout and fills its text
 * views from three sources: a JSON payload stored in shared preferences, the user-information
 * store, and a registration id looked up under a fixed literal key. Location fields prefer the
 * user-information values and fall back to GPS-derived preferences when those are empty. Nothing
 * is filled unless the stored payload is non-empty.
 */
package com.lge.advertisementwidget.activities.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lge.advertisementwidget.R;
import com.lge.advertisementwidget.application.WidgetApplication;
import com.lge.advertisementwidget.util.Utils;
import com.lge.gcm.client.core.GCMRegister;
import com.lge.push.util.UserInformation;

import org.json.JSONException;
import org.json.JSONObject;

public class PushConfigFragment extends Fragment {

	/**
	 * Preferences key under which the push payload JSON string is stored; it is also read by
	 * anything that refers to this field.
	 */
	public static String PUSH_JSON_PAYLOAD = "PUSH_JSON_PAYLOAD";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		Context context = WidgetApplication.getInstance().getApplicationContext();
		View view = inflater.inflate(R.layout.push_config_layout, container,
				false);
		SharedPreferences sPrefs = Utils.getPreferences();

		// An empty default stands for no saved payload, which leaves every view at its layout
		// default.
		String jsonString = sPrefs.getString(PUSH_JSON_PAYLOAD, "");
		GCMRegister regPush = new GCMRegister(context);
		String GCMID = regPush.getRegistrationId("PUSH_GCM_SENDER_ID");

		// Example: if getCountry() returns "" the widget_country_gps preference is shown instead;
		// isEmpty() requires these getters to return non-null strings, and all three lookups run
		// even when no payload exists.
		String country = UserInformation.getCountry().isEmpty() ? sPrefs
				.getString("widget_country_gps", "") : UserInformation
				.getCountry();
		String state = UserInformation.getState().isEmpty() ? sPrefs.getString(
				"widget_state_gps", "") : UserInformation.getState();
		String city = UserInformation.getCity().isEmpty() ? sPrefs.getString(
				"widget_city_gps", "") : UserInformation.getCity();

		try {

			// User and location fields are guarded here too, so without a payload the screen shows
			// none of them.
			if (!jsonString.isEmpty()) {
				// JSONObject.get throws JSONException on a missing key, so a payload without
				// CARRIERS fills the views set before it and leaves every later view unset.
				JSONObject jsonPayLoad = new JSONObject(jsonString);

				((TextView) view.findViewById(R.id.tv_receiver_push))
						.setText(String.valueOf(sPrefs.getBoolean(
								"enable_notifications_prefs_key",
								true)));
				((TextView) view.findViewById(R.id.tv_locale)).setText(sPrefs
						.getString("REGISTRATION_LOCALE", "UNK"));
				((TextView) view.findViewById(R.id.tv_imei)).setText(sPrefs
						.getString("REGISTRATION_IMEI", ""));
				((TextView) view.findViewById(R.id.tv_device)).setText(String
						.valueOf(jsonPayLoad.get("DEVICE")));
				((TextView) view.findViewById(R.id.tv_carries)).setText(String
						.valueOf(jsonPayLoad.get("CARRIERS")));
				((TextView) view.findViewById(R.id.tv_android_id))
						.setText(String.valueOf(jsonPayLoad.get("ANDROID_ID")));
				((TextView) view.findViewById(R.id.tv_test_mode))
						.setText(String.valueOf(jsonPayLoad.get("TEST_MODE")));
				((TextView) view.findViewById(R.id.tv_app_name))
						.setText(String.valueOf(jsonPayLoad.get("APP_NAME")));

				((TextView) view.findViewById(R.id.tv_name)).setText(UserInformation
						.getName());
				((TextView) view.findViewById(R.id.tv_email)).setText(UserInformation
						.getEmail());
				((TextView) view.findViewById(R.id.tv_birth_date))
						.setText(UserInformation.getBirthDate());
				((TextView) view.findViewById(R.id.tv_gender)).setText(UserInformation
						.getGender());

				((TextView) view.findViewById(R.id.tv_country))
						.setText(country);
				((TextView) view.findViewById(R.id.tv_state)).setText(state);
				((TextView) view.findViewById(R.id.tv_city)).setText(city);

				((TextView) view.findViewById(R.id.tv_gcm_id))
						.setText(GCMID);

			}

		} catch (JSONException e) {
			// The failure is only printed; the partly filled view is still returned.
			e.printStackTrace();
		}

		return view;
	}
}
