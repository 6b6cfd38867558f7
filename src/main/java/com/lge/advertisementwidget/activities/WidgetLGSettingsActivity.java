/*
 * Hosts a preference fragment that edits the widget's settings and mirrors them into shared
 * preferences. On creation the fragment builds the screen from XML. It removes the information
 * items unless the app is in homolog or test mode, and removes the notification group unless the
 * integration flag is set. It then attaches listeners that store each change and, depending on the
 * item, send a server post, start a download task or repaint the widget background. On each resume
 * it reads the current widget id into the static mCurrentId and sets the colour picker and the
 * toggle states from stored values. The activity itself only hosts the fragment, handles the home
 * button and checks for a GCM update on resume when registered.
 */
package com.lge.advertisementwidget.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.MenuItem;
import android.widget.RemoteViews;

import com.lge.advertisementwidget.R;
import com.lge.advertisementwidget.application.WidgetApplication;
import com.lge.advertisementwidget.core.appwidget.AbstractWidgetLGProvider;
import com.lge.advertisementwidget.core.gcm.GcmUtils;
import com.lge.advertisementwidget.preference.ColorPickerPreference;
import com.lge.advertisementwidget.task.DownloaderTask;
import com.lge.advertisementwidget.util.Utils;
import com.lge.push.activities.RegisterActivity;
import com.lge.push.manager.PostChangePermission;
import com.lge.push.manager.PostDeleteRegister;
import com.lge.push.manager.PushGenericPost;
import com.lge.push.util.UserInformation;

import java.util.HashMap;

public class WidgetLGSettingsActivity extends Activity  {

    /**
     * Widget id whose colour is being edited, shared by the fragment's callbacks; it is set in the
     * fragment's onResume, so during the fragment's onCreate it still holds the id from an earlier
     * resume, or 0 on the first run.
     */
    private static int mCurrentId;

    /**
     * Preference key under which the id of the widget to configure is stored.
     */
    public static final String KEY_REMOTE_VIEW_ID = "KEY_ID";

    /**
     * Request code tying the terms screen's result to the check in onActivityResult.
     */
    private static final int REQUEST_TERMS_CODE = 56421;

    public static class SettingsFragment extends PreferenceFragment {

        private SharedPreferences mSharedPreferences;
        private Preference mDeveloperPreference;
        private Preference mTestPreference;
        private Preference mHomologPreference;
        private Preference mNotificationPreference;
        private Preference mNotificationGroupPreference;
        private Preference mWifiPreference;
        private Preference mBannerPreference;
        private ColorPickerPreference mColorPreference;
        private PreferenceScreen mPreferenceScreen;
        private PreferenceCategory mInformationPreference;

        /**
         * Maps a colour value to the layout resource drawn as the widget background; filled by
         * Utils.getColors before the preferences are loaded.
         */
        private HashMap<Integer, Integer> mImageMap;
        private ProgressDialog mProgressDialog;

        /**
         * Returns Utils' network state as is, and also shows the no-internet message to the user
         * when it is false.
         */
        private boolean isNetworkAvailable(Context context) {
            boolean haveNetwork = Utils.isNetworkAvailable();
            if (!haveNetwork) {
                showMessage(getString(R.string.message_no_internet), context);
            }
            return haveNetwork;
        }

        /**
         * Builds a cancelable dialog titled with the app name whose single OK button just closes
         * it.
         */
        private void showMessage(String msg, Context context) {
            // A screen closed or rotated meanwhile can no longer show a dialog.
            if (context instanceof Activity && ((Activity) context).isDestroyed()) return;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.app_name));
            builder.setMessage(msg);
            builder.setCancelable(true);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }

        @Override
        public void onResume() {
            super.onResume();
            Context context = getActivity().getApplicationContext();
            String[] arrayColors = context.getResources().getStringArray(R.array.default_color_choice_values);

            // The widget id is read on every resume, so the colour shown follows whichever widget
            // was stored last.
            mCurrentId = mSharedPreferences.getInt(KEY_REMOTE_VIEW_ID, 0);
            // Falls back to the first entry of the default colour array when no colour has been
            // stored for this widget id.
            int value = mSharedPreferences.getInt(String.valueOf(mCurrentId), Color.parseColor(arrayColors[0]));
            mColorPreference.setValue(value);

            // Until the terms are accepted, the banner and notification toggles are greyed out so
            // neither can be changed.
            if (!mSharedPreferences.getBoolean("TERMS_ACCEPTED", false)) {
                mBannerPreference.setEnabled(false);
                mNotificationPreference.setEnabled(false);
            } else {
                mBannerPreference.setEnabled(true);
                mNotificationPreference.setEnabled(true);
                SharedPreferences sp = Utils.getPreferences();
                // Both stored flags default to true when they have never been written.
                Boolean isBannerEnabled= sp.getBoolean("BANNER_ENABLED",true);
                mBannerPreference.setDefaultValue(isBannerEnabled);
                Boolean isNotificationEnabled = sp.getBoolean("enable_notifications_prefs_key",true);
                mNotificationPreference.setDefaultValue(isNotificationEnabled);
            }
        }

        @Override
        public void onPause() {
            super.onPause();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            final Context context = getActivity().getApplicationContext();
            // The colour map must exist before any colour change can reach updateBackground.
            initColors(context);

            mSharedPreferences = Utils.getPreferences();
            // The boxes read and write the package-named file that the rest of the app reads.
            getPreferenceManager().setSharedPreferencesName(getActivity().getPackageName());
            addPreferencesFromResource(R.xml.widget_preferences);

            // The fields keep their references even after items are removed from the screen below,
            // so the listeners can still be attached without null checks.
            mInformationPreference = (PreferenceCategory) findPreference(getString(R.string.pref_key_info));
            mTestPreference = findPreference(getString(R.string.test_label_key));
            mHomologPreference = findPreference(getString(R.string.homolog_label_key));
            mDeveloperPreference = findPreference(getString(R.string.developer_label_key));
            mWifiPreference = findPreference(getString(R.string.receive_data_by_mobile_network_key));
            mNotificationGroupPreference = findPreference(getString(R.string.pref_key_notifications));
            mNotificationPreference = findPreference(getString(R.string.enable_notifications_key));
            mBannerPreference = findPreference(getString(R.string.enable_banner_key));

            mPreferenceScreen = (PreferenceScreen) findPreference(getString(R.string.pref_key_preferenceScreen));

            mColorPreference = (ColorPickerPreference) findPreference(getString(R.string.pref_choose_color));

            // Outside homolog and test mode the whole information category is hidden; inside it
            // only the item for the inactive mode is dropped, and the developer item is removed in
            // either mode.
            if (!WidgetApplication.isHomolog() && !WidgetApplication.isTestMode()) {
                mPreferenceScreen.removePreference(mInformationPreference);
            } else {

                if (!WidgetApplication.isTestMode()) {
                    mInformationPreference.removePreference(mTestPreference);
                }
                if (!WidgetApplication.isHomolog()) {
                    mInformationPreference.removePreference(mHomologPreference);
                }
                mInformationPreference.removePreference(mDeveloperPreference);
            }

            mTestPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    openDevActivity();
                    return true;
                }
            });

            mHomologPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    openDevActivity();
                    return true;
                }
            });

            mDeveloperPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    openDevActivity();
                    return true;
                }
            });

            // The registration, delete and notification listeners are attached only when the
            // integration flag is true; otherwise their group is removed from the screen.
            if (!mSharedPreferences.getBoolean("integration_prefs_key", false)) {
                mPreferenceScreen.removePreference(mNotificationGroupPreference);
            } else {
                findPreference(getString(R.string.preferences_register_key)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The extra tells the registration screen that it was opened from
                        // settings.
                        Intent intent = new Intent(getActivity(), RegisterActivity.class);
                        intent.putExtra("register_from_settings", true);
                        startActivity(intent);
                        return true;
                    }
                });
                findPreference(getString(R.string.delete_register_title)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The activity itself is used rather than the application context, because
                        // dialogs need a window.
                        final Context context = getActivity();
                        Resources res = context.getResources();

                        String dialogTitle = res.getString(R.string.dialog_title);
                        String dialogMessage = res.getString(R.string.delete_register_message);
                        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle(dialogTitle);
                        alertDialog.setMessage(dialogMessage);
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, res.getString(R.string.dialog_btn_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.dismiss();
                                // When offline the check itself shows the no-internet message and
                                // nothing is sent.
                                if (isNetworkAvailable(getActivity())) {

                                    // Indeterminate progress dialog kept until the server answers;
                                    // dismissed first thing in the callback.
                                    mProgressDialog = ProgressDialog.show(context, context.getString(R.string.send_data_title), context.getString(R.string.send_data_message), true);
                                    PostDeleteRegister post = new PostDeleteRegister();
                                    post.createAsyncPost(new PushGenericPost.OnServerResponseListener() {
                                        @Override
                                        public void onServerResponse(String result) {
                                            mProgressDialog.dismiss();

                                            boolean ok = false;
                                            // The removal counts as successful only when a
                                            // response arrived and contains "INFO"; a null or
                                            // other response shows the error message.
                                            if (result != null && result.contains("INFO")) {
                                                ok = true;
                                            }

                                            // Copied to a final variable so the anonymous Runnable
                                            // can capture it.
                                            final boolean finalOk = ok;
                                            // The callback may arrive off the UI thread, so the
                                            // dialogs and the local user data clean-up are posted
                                            // back to it, through the activity that asked, which
                                            // stays set when the fragment is detached meanwhile.
                                            ((Activity) context).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (finalOk) {
                                                        // Local user data is cleared only after the server
                                                        // confirmed the removal.
                                                        UserInformation uinfo = new UserInformation();
                                                        uinfo.clean();
                                                        showMessage(context.getString(R.string.remove_data_result_ok), context);
                                                    } else {
                                                        showMessage(context.getString(R.string.remove_data_result_error), context);
                                                    }
                                                }
                                            });

                                        }
                                    });
                                }

                            }
                        });

                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, res.getString(R.string.dialog_btn_cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.dismiss();
                            }
                        });
                        alertDialog.show();

                        return true;
                    }
                });


                mNotificationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The key check keeps this handler from acting if it is attached to
                        // another item.
                        if (preference.getKey().equals(getString(R.string.enable_notifications_key))) {
                            Boolean enableNotification = (Boolean) newValue;

                            SharedPreferences.Editor prefsEditor = mSharedPreferences.edit();
                            // Both the current and the "last" value are written; commit stores
                            // them synchronously, so they are saved before the permission-change
                            // post is created.
                            prefsEditor.putBoolean("enable_notifications_prefs_key", enableNotification);
                            prefsEditor.putBoolean("last_enable_notifications_prefs_key", enableNotification);
                            prefsEditor.commit();

                            PostChangePermission post = new PostChangePermission();
                            post.createAsyncPost();

                            Log.i("mNotificationPreference", "Push receiver status: " + enableNotification);
                        }
                        // Returning true lets the checkbox keep its new value.
                        return true;
                    }
                });
            }

            // With no colour stored for this id, getInt always returns its default, so the picker
            // shows the first default colour.
            if(!(mSharedPreferences.contains(String.valueOf(mCurrentId)))){
                String[] arrayColors = context.getResources().getStringArray(R.array.default_color_choice_values);
                mColorPreference.setValue(mSharedPreferences.getInt(String.valueOf(mCurrentId), Color.parseColor(arrayColors[0])));
            }

            Preference termsPreference = findPreference(context.getString(R.string.terms_and_conditions_preference_key));
            termsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Passes whether the terms were already accepted, the analytics flag (default
                    // true) and the app name to the terms screen.
                    Intent termsIntent = new Intent(context, CheckPermissionsActivity.class);

                    boolean flurryEnabled = mSharedPreferences.getBoolean("FLURRY_ENABLED", true);
                    boolean accepted = mSharedPreferences.getBoolean("TERMS_ACCEPTED", false);

                    termsIntent.putExtra("already_accepted", accepted);
                    termsIntent.putExtra("FLURRY", flurryEnabled);
                    termsIntent.putExtra("app", getString(R.string.app_name));

                    // Started from the fragment, so the result comes back to this fragment's
                    // onActivityResult.
                    startActivityForResult(termsIntent, REQUEST_TERMS_CODE);
                    return true;
                }
            });

            mWifiPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (preference.getKey().equals(getString(R.string.receive_data_by_mobile_network_key))) {
                        SharedPreferences.Editor prefsEditor = mSharedPreferences.edit();
                        // The new value is stored under "wifi_update_prefs_key", and then a
                        // download runs with that setting applied.
                        prefsEditor.putBoolean("wifi_update_prefs_key", (Boolean) newValue);
                        prefsEditor.apply();

                        AsyncTask downloadPackageTask = new DownloaderTask();
                        // The thread-pool executor lets the download run alongside other
                        // AsyncTasks instead of waiting in the default serial queue.
                        downloadPackageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    return true;
                }
            });

            mBannerPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if(preference.getKey().equals(getString(R.string.enable_banner_key))){
                        boolean bannerStatus = (Boolean) newValue;
                        SharedPreferences.Editor prefsEditor = mSharedPreferences.edit();
                        // Both the current and the "last" banner value are committed synchronously
                        // before any post is sent.
                        prefsEditor.putBoolean("LAST_BANNER_ENABLED", bannerStatus);
                        prefsEditor.putBoolean("BANNER_ENABLED", bannerStatus);
                        prefsEditor.commit();

                        // The permission-change post is skipped while "WIDGET_DISABLED" is true;
                        // the flag counts as false when it is absent.
                        if(!mSharedPreferences.getBoolean("WIDGET_DISABLED", false)){
                            Log.d("mBannerPreference", "Banner receiver status: " + bannerStatus);
                            AbstractWidgetLGProvider.callChangePermissionPost();
                        }
                    }
                    return true;
                }
            });

            mColorPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (preference.getKey().equals(getString(R.string.pref_choose_color))) {
                        int color = (Integer) newValue;
                        final SharedPreferences.Editor prefsEditor = mSharedPreferences.edit();
                        // Colours are stored per widget under the id as a string, e.g. widget 42
                        // is stored under "42".
                        prefsEditor.putInt(String.valueOf(mCurrentId), color);
                        prefsEditor.apply();
                        Context context = getActivity().getApplicationContext();
                        // Repaints the widget at once; the stored value is what onResume reads
                        // back later.
                        updateBackground(context, color);

                    }
                    return true;
                }
            });
        }


        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {

            // Only an accepted result for the terms request is handled; other results just go on
            // to the parent class.
            if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_TERMS_CODE) {
                SharedPreferences.Editor editor = mSharedPreferences.edit();

                // A missing "FLURRY" extra turns analytics off, because the default here is false.
                boolean flurryMarked = data.getBooleanExtra("FLURRY", false);
                editor.putBoolean("FLURRY_ENABLED", flurryMarked);
                editor.apply();
            }
            super.onActivityResult(requestCode, resultCode, data);
        }

        private void openDevActivity() {
            Intent intent = new Intent(getActivity(), ConfigInfActivity.class);
            startActivity(intent);
        }

        private void updateBackground(Context context, int color) {
            // Only colours present in the map can be drawn; any other value is only logged and the
            // widget is left unchanged.
            if (mImageMap.containsKey(color)) {
                // Builds views for this widget's own layout, then swaps the children of its
                // background container for the layout mapped to the colour.
                RemoteViews remoteView = new RemoteViews(context.getPackageName(), AbstractWidgetLGProvider.getLayoutId(mCurrentId));
                RemoteViews bg = new RemoteViews(context.getPackageName(), mImageMap.get(color));

                remoteView.removeAllViews(R.id.widget_background);
                remoteView.addView(R.id.widget_background, bg);

                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                // A partial update applies only these background changes on top of the widget's
                // current views.
                appWidgetManager.partiallyUpdateAppWidget(mCurrentId, remoteView);
            } else {
                Log.d("SettingsActivity", "---> Error: Invalid cor!");
            }

        }

        private void initColors(Context context) {
            mImageMap = Utils.getColors(context);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Puts the settings fragment in the window's content area, replacing whatever was there.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When GCM registration exists, the update check runs on a background thread so the
        // settings screen is not blocked.
        if (GcmUtils.isRegistered()) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    GcmUtils.checkUpdate();
                    return null;
                }

                @Override
                protected void onPostExecute(Void voids) { super.onPostExecute(voids);}
            }.execute();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // The home button acts as back and reports the event handled; any other item is passed to
        // the parent class.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }


    @Override
    protected void onStop() {
        super.onStop();
    }
}
