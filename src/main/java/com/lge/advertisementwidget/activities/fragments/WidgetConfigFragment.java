/*
 * Builds a read-only diagnostics screen for widget settings from a JSON payload stored in shared
 * preferences, plus preference values and a registration id for the widget project. Unlike the
 * push screen, location comes only from the GPS-derived preferences and the registration lookup
 * happens only when a payload exists. An empty payload leaves every view at its layout default.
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
import com.lge.advertisementwidget.core.gcm.WidgetConfig;
import com.lge.advertisementwidget.util.Utils;
import com.lge.gcm.client.core.GCMRegister;

import org.json.JSONException;
import org.json.JSONObject;

public class WidgetConfigFragment extends Fragment {

	/**
	 * Preferences key holding the widget payload JSON; an empty string means none was saved.
	 */
	public static String WIDGET_JSON_PAYLOAD = "WIDGET_JSON_PAYLOAD";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.widget_config_layout, container,
				false);

		Context context = WidgetApplication.getInstance().getApplicationContext();

		SharedPreferences sPrefs = Utils.getPreferences();

		String jsonString = sPrefs.getString(WIDGET_JSON_PAYLOAD, "");

		try {

			if (!jsonString.isEmpty()) {
				GCMRegister regPush = new GCMRegister(context);
				// The registration id is keyed by the widget project id, not by the push sender
				// key.
				String GCMID = regPush.getRegistrationId(WidgetConfig.PROJECT_ID);

				// Each get below throws on a missing key, so views after the first absent key stay
				// unset; the order of these calls decides which fields still show.
				JSONObject jsonPayLoad = new JSONObject(jsonString);

				((TextView) view.findViewById(R.id.tv_device)).setText(String
						.valueOf(jsonPayLoad.get("DEVICE")));
				((TextView) view.findViewById(R.id.tv_carries)).setText(String
						.valueOf(jsonPayLoad.get("CARRIERS")));
				((TextView) view.findViewById(R.id.tv_android_id))
						.setText(String.valueOf(jsonPayLoad.get("ANDROID_ID")));
				((TextView) view.findViewById(R.id.tv_test_mode))
						.setText(String.valueOf(jsonPayLoad.get("TEST_MODE")));
				((TextView) view.findViewById(R.id.tv_version_code))
						.setText(String.valueOf(jsonPayLoad
								.get("VERSION_CODE")));
				((TextView) view.findViewById(R.id.tv_sdk_version))
						.setText(String.valueOf(jsonPayLoad.get("SDK_VERSION")));

				((TextView) view.findViewById(R.id.tv_receiver_banner))
						.setText(String.valueOf(sPrefs.getBoolean(
								WidgetApplication.BANNER_ENABLED, true)));
				((TextView) view.findViewById(R.id.tv_locale)).setText(sPrefs
						.getString("REGISTRATION_LOCALE", "UNK"));
				((TextView) view.findViewById(R.id.tv_imei)).setText(sPrefs
						.getString("REGISTRATION_IMEI", ""));

				((TextView) view.findViewById(R.id.tv_country)).setText(sPrefs
						.getString("widget_country_gps", ""));
				((TextView) view.findViewById(R.id.tv_state)).setText(sPrefs
						.getString("widget_state_gps", ""));
				((TextView) view.findViewById(R.id.tv_city)).setText(sPrefs
						.getString("widget_city_gps", ""));

				((TextView) view.findViewById(R.id.tv_gcm_id))
						.setText(GCMID);
			}

		} catch (JSONException e) {
			// Parse or lookup failures are only printed and the view is still returned.
			e.printStackTrace();
		}

		return view;
	}
}
