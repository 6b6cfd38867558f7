package com.lge.gcm.client.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.Task;
import com.google.android.gms.iid.InstanceID;
import com.lge.gcm.client.Constants;
import com.lge.gcm.client.network.NetworkChangeTaskService;
import com.lge.gcm.client.network.NetworkUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMRegister {

    //===================================
    //Constants
    //===================================
    private static final String LOG_TAG = "GCMRegister";

    /**
     * These keys get the project number appended, one entry per sender, except the id set and the
     * app version.
     */
    private static final String PROPERTY_GCM_CONFIG_IDS = "GCM_CONFIG_IDS";
    private static final String PROPERTY_GCM_CONFIG = "GCM_CONFIG_OBJECT";
    private static final String PROPERTY_REG_ID = "REGISTRATION_ID";
    /**
     * One version for all senders: an app update invalidates every stored registration id at once.
     */
    private static final String PROPERTY_APP_VERSION = "APP_VERSION";

    //===================================
    //Private attributes
    //===================================
    private static SharedPreferences sPrefs = null;

    /**
     * Set on each registerClient call and lazily in the worker.
     */
    private InstanceID mInstanceID;

    private Context mContext = null;

    private GCMRequest mSender = null;

    /**
     * Constructor
     *
     * @param c Recommend pass the Application Context
     */
    public GCMRegister(Context c) {
        mContext = c;
        // sPrefs is static, so the first GCMRegister created fixes the preferences file for all
        // later instances.
        sPrefs = getGCMPreferences(this.mContext);
        mSender = new GCMRequest(mContext);
    }

    /**
     * <pre>
     *
     * Try to register to GCM and to register to App Server.
     *
     * </pre>
     *
     * @param gcmConfig Custom Params to App Server
     */
    public void registerClient(GCMConfig gcmConfig) {
        // The config is stored even when offline, so a later task run can register from
        // getGCMConfig.
        mInstanceID = InstanceID.getInstance(mContext);
        Log.d(LOG_TAG, "--------- GCM LIB Register Client ----------");

        //Save GCM Config
        storeGCMConfig(gcmConfig);

        //Check if network available
        if (NetworkUtil.isNetworkAvailable(mContext)) {
            //Check if device is already register to GCM
            if (getRegistrationId(gcmConfig.getProjectNumber()).isEmpty()) {
                // Registration runs on a background thread; this method returns before it
                // finishes.
                gcmServerRegister(gcmConfig);
            }
            else {
                //Check if device is already register to App Server
                if (!mSender.getServerStatusMsg(gcmConfig.getProjectNumber()).equals(GCMRequest.STATUS_CODE_SUCCESSFUL)) {
                    mSender.appServerRegister(gcmConfig, getRegistrationId(gcmConfig.getProjectNumber()));
                } else {
                    Log.d(LOG_TAG, ">> DEVICE ALREADY REGISTERED");
                }
            }
        }
        else {
            Log.d(LOG_TAG, ">> NETWORK NOT AVAILABLE");
        }
    }

    /**
     * If is needed to force the device to register in GCM and Server, you should use this method
     *
     * @param gcmConfig Custom Params to App Server
     * @param forceRegister If True do a fresh new registration in GCM and Server
     */
    public void registerClient(GCMConfig gcmConfig, boolean forceRegister) {
        // Only the registration id and USER_INFO for this sender are removed; the stored config
        // stays.
        if (forceRegister) {
            deleteRegistrationId(gcmConfig.getProjectNumber());
        }
        registerClient(gcmConfig);
    }

    /**
     * Get Registration Id of GCM by specific SenderID
     *
     * @param gcmId SenderID
     * @return GCM Registration Id
     */
    public String getRegistrationId(String gcmId) {

        String regId = sPrefs.getString(PROPERTY_REG_ID + gcmId, "");

        if (regId.isEmpty()) {
            regId = "";
        }
        else {
            // MIN_VALUE as default means a missing version always mismatches and yields an empty
            // id.
            int registeredVersion = sPrefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
            int currentVersion = getAppVersion(mContext);
            if (registeredVersion != currentVersion) {
                regId = "";
            }
        }
        return regId;
    }

    /**
     * If the device is already registered to GCM and Server
     *
     * @param configs Configs to check
     * @return True, false otherwise.
     */
    public boolean isRegistered(List<GCMConfig> configs) {

        // An empty list returns true.
        boolean isRegistered = true;
        // Stops at the first sender that lacks either a GCM id or a server status of "200".
        for (GCMConfig gcmConfig : configs) {
            String gcmId = gcmConfig.getProjectNumber();
            if (!getRegistrationId(gcmId).isEmpty() &&
                    mSender.getServerStatusMsg(gcmId).equals(GCMRequest.STATUS_CODE_SUCCESSFUL)) {
                isRegistered = true;
            }
            else {
                isRegistered = false;
                break;
            }
        }
        return isRegistered;
    }

    public boolean isRegistered(String gcmID) {

        return !getRegistrationId(gcmID).isEmpty() && mSender.getServerStatusMsg(gcmID).equals(GCMRequest.STATUS_CODE_SUCCESSFUL);
    }

    private void storeGCMConfig(GCMConfig gcmConfig) {
        SharedPreferences.Editor prefsEditor = sPrefs.edit();
        String gcmConfigObj = simplifyGCMConfig(gcmConfig).toString();
        prefsEditor.putString(PROPERTY_GCM_CONFIG + gcmConfig.getProjectNumber(), gcmConfigObj);

        // Copy the stored set: the instance returned by getStringSet must not be modified
        Set<String> gcmIds = new HashSet<String>(sPrefs.getStringSet(PROPERTY_GCM_CONFIG_IDS, new HashSet<String>()));
        gcmIds.add(gcmConfig.getProjectNumber());
        prefsEditor.putStringSet(PROPERTY_GCM_CONFIG_IDS, gcmIds);

        // commit writes synchronously, so reads right after see the new config.
        prefsEditor.commit();
    }

    /**
     * Mutates and returns the object from getJsonPayLoad, adding the project number and server URL
     * keys.
     */
    private JSONObject simplifyGCMConfig(GCMConfig complexGCMConfig) {
        JSONObject simplifyGCMConfig = complexGCMConfig.getJsonPayLoad(mContext);
        String urlServer = complexGCMConfig.getUrlServer();
        String gcmId = complexGCMConfig.getProjectNumber();
        try {
            simplifyGCMConfig.put(Constants.PROJECT_NUMBER, gcmId);
            simplifyGCMConfig.put(Constants.SERVER_URL, urlServer);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return simplifyGCMConfig;
    }

    /**
     * Get a list of GCM configs stored
     *
     * @return List<GCMConfig>
     */
    public List<GCMConfig> getGCMConfig() {

        // Any JSONException while parsing makes the method return null instead of a partial list.
        try {
            List<GCMConfig> gcmConfigs = new ArrayList<>();
            Set<String> gcmIds = sPrefs.getStringSet(PROPERTY_GCM_CONFIG_IDS, new HashSet<String>());

            for (String gcmId : gcmIds) {
                String stringObj = sPrefs.getString(PROPERTY_GCM_CONFIG + gcmId, "");
                final JSONObject jsonPayLoad = new JSONObject(stringObj);

                if (!stringObj.isEmpty()) {
                    // Rebuilds each config from its stored JSON; URL and project number are read
                    // back from the keys set by simplifyGCMConfig and are null if a key is
                    // missing.
                    gcmConfigs.add(new GCMConfig() {
                        @Override
                        public JSONObject getJsonPayLoad(Context c) {
                            return jsonPayLoad;
                        }

                        @Override
                        public String getUrlServer() {
                            String serverUrl = null;
                            try {
                                serverUrl = jsonPayLoad.get(Constants.SERVER_URL).toString();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            return serverUrl;
                        }

                        @Override
                        public String getProjectNumber() {
                            String gcmId = null;
                            try {
                                gcmId = jsonPayLoad.get(Constants.PROJECT_NUMBER).toString();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            return gcmId;
                        }
                    });
                }
            }
            return gcmConfigs;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Create Task to do GCM Registration.
     * This Task is execute when the device has internet connection.
     *
     * @param c recommend set Application context
     */
    public static void createRegisterTask(Context c) {
        Log.d(LOG_TAG, "--> CreateRegisterTask");
        // A fixed tag, so cancel plus setUpdateCurrent keep at most one pending task.
        String TASK_TAG = "gcm-lib-task";

        // Cancel any other tasks with this tag
        GcmNetworkManager mGcmNetworkManager = GcmNetworkManager.getInstance(c);
        mGcmNetworkManager.cancelTask(TASK_TAG, NetworkChangeTaskService.class);

        OneoffTask myTask = new OneoffTask.Builder()
                .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
                .setService(NetworkChangeTaskService.class)
                .setExecutionWindow(0L, 10L)
                .setUpdateCurrent(true)
                .setPersisted(true)
                .setTag(TASK_TAG)
                .build();

        GcmNetworkManager.getInstance(c).schedule(myTask);
    }

    /**
     * This method is responsible to get the GCM Registration ID, and store locally
     *
     * If a GCM Register ID is already in the local storage and matches with
     * the Build Version, the same will be returned without GCM request.
     *
     * The register to GCM Server is tried up to N attempts; an attempt that
     * fails with an exception is followed by the next one.
     *
     * @param gcmConfig Custom GCM Config with all GCM Id, base url, custom params, etc
     */
    private void gcmServerRegister(final GCMConfig gcmConfig) {

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                Log.d(LOG_TAG, ">> Registering in to GCM Server");

                String registrationId = "";

                if (mInstanceID == null) {
                    mInstanceID = InstanceID.getInstance(mContext);
                }

                int i = 0;
                final int defaultNoAttempts = 10;
                // Up to 10 attempts. A failed getToken skips the sleep and retries at once; a
                // success is stored, and the next iteration finds it and breaks, so success costs
                // one sleep of 1000 ms.
                while (i < defaultNoAttempts) {
                    try {
                        Log.d(LOG_TAG, "\t# ATTEMPT: " + i);
                        i++;

                        // Also ends the loop early if another path has already stored an id for
                        // this sender.
                        if (!getRegistrationId(gcmConfig.getProjectNumber()).isEmpty()) {
                            registrationId = getRegistrationId(gcmConfig.getProjectNumber());
                            break;
                        }

                        registrationId = mInstanceID.getToken(gcmConfig.getProjectNumber(),
                                "GCM", null);

                        // Stored before the app server call, so a later failure there still leaves
                        // a GCM id and registerClient only retries the server step.
                        storeRegistrationId(registrationId, gcmConfig.getProjectNumber());

                        Thread.sleep(1000);
                    }
                    catch (IOException ex) {
                        Log.e(LOG_TAG, ex.getMessage());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                return registrationId;
            }

            @Override
            protected void onPostExecute(String gcmKey) {
                // An empty result means all attempts failed or no token was returned; the app
                // server is not contacted.
                if (gcmKey == null || gcmKey.isEmpty()) {
                    Log.e(LOG_TAG, "\t# FAIL TO REGISTER CLIENT IN GCM");
                }
                else {
                    Log.d(LOG_TAG, "\t# Device registered in GCM");
                    mSender.appServerRegister(gcmConfig, gcmKey);
                }
            }

        }.execute(null, null, null);
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private static SharedPreferences getGCMPreferences(Context c) {

        if (sPrefs == null) {
            // Uses the package name as the file name, in private mode.
            sPrefs = c.getSharedPreferences(
                    c.getPackageName(), Context.MODE_PRIVATE);
        }
        return sPrefs;
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     * @param c Context
     */
    private static int getAppVersion(Context c) {
        try {
            PackageInfo packageInfo = c.getPackageManager()
                    .getPackageInfo(c.getPackageName(), 0);
            // versionCode is what invalidates stored registration ids after an app update.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *  @param regId registration ID
     *
     * @param gcmID SenderId, project number
     */
    private void storeRegistrationId(String regId, String gcmID) {

        final int appVersion = getAppVersion(mContext);
        SharedPreferences.Editor editor = sPrefs.edit();
        editor.putString(PROPERTY_REG_ID + gcmID, regId);
        // Overwrites the shared version key for all senders, not just this one.
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    private void deleteRegistrationId(String gcmId) {
        SharedPreferences.Editor editor = sPrefs.edit();
        editor.remove(PROPERTY_REG_ID + gcmId);
        // USER_INFO is removed with the id so forced registration starts without a cached server
        // state for this sender.
        editor.remove("USER_INFO" + gcmId);
        editor.commit();
    }
}
