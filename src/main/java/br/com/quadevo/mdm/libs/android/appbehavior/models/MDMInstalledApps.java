/*
 * Holds the persisted record of monitored apps: a started flag, start and sync dates, the app list
 * and a monitoring opt-in. fromJson and toJson are counterparts that use JsonMapper's date format
 * for the dates and Gson for the opt-in. setApp replaces any entry sharing the new app's package
 * name, while setApps swaps the whole array.
 */
package br.com.quadevo.mdm.libs.android.appbehavior.models;

import android.util.Log;

import br.com.quadevo.mdm.libs.android.core.models.MDMOptIn;

import br.com.quadevo.mdm.libs.android.core.JsonMapper;
import br.com.quadevo.mdm.libs.android.core.Logger;
import br.com.quadevo.mdm.libs.android.core.json.JsonSerializable;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MDMInstalledApps implements Serializable, JsonSerializable {

    private MDMApp[] apps;
    private Date dateStart;
    private Date dateSync;
    private boolean isStarted = false;
    private MDMOptIn monitorOptIn;

    public MDMInstalledApps() {
        isStarted = false;
        dateStart = null;
        dateSync = null;
        apps = new MDMApp[0];
    }

    public MDMInstalledApps(JSONObject json) {
        this();
        fromJson(json);
    }

    /**
     * Fields are read in order inside one try, so the first failure stops the rest. An unparseable
     * dateStart, for instance, leaves dateSync, apps and monitorOptIn at their earlier values.
     * Every Throwable is logged and swallowed.
     */
    public void fromJson(JSONObject json) {
        try {
            SimpleDateFormat format = JsonMapper.getDateFormat();
            if (json.has("isStarted")) {
                isStarted = json.getBoolean("isStarted");
            } else {
                isStarted = false;
            }
            if (json.has("dateStart")) {
                dateStart = format.parse(json.getString("dateStart"));
            } else {
                dateStart = null;
            }
            if (json.has("dateSync")) {
                dateSync = format.parse(json.getString("dateSync"));
            } else {
                dateSync = null;
            }
            if (json.has("apps")) {
                JSONArray appsArray = json.getJSONArray("apps");
                List<MDMApp> appList = new ArrayList<>();
                for (int i = 0; i < appsArray.length(); i++) {
                    JSONObject appJson = appsArray.getJSONObject(i);
                    appList.add(new MDMApp(appJson));
                }
                // The array is assigned only after every entry is built, so a failing entry keeps
                // the previous array.
                apps = appList.toArray(new MDMApp[0]);
            } else {
                apps = new MDMApp[0];
            }
            // A missing monitorOptIn key makes getString throw. Because this is the last step,
            // only monitorOptIn keeps its previous value.
            monitorOptIn = JsonMapper.getGson().fromJson(json.getString("monitorOptIn"), MDMOptIn.class);
        } catch (Throwable e) {
            Logger.log(e, "mdm-appbehavior", Log.INFO);
        }
    }

    public MDMApp[] getApps() {
        return this.apps;
    }

    public Date getDateStart() {
        return this.dateStart;
    }

    public Date getDateSync() {
        return this.dateSync;
    }

    public MDMOptIn getMonitorOptIn() {
        return this.monitorOptIn;
    }

    public boolean getStarted() {
        return this.isStarted;
    }

    /**
     * Drops every existing entry with the same package name and appends the new app at the end, so
     * [a, b, c] given a new b yields [a, c, b].
     */
    public void setApp(MDMApp app) {
        List<MDMApp> appList = new ArrayList<>();
        if (this.apps != null) {
            if (this.apps.length > 0) {
                for (MDMApp existing : this.apps) {
                    if (!existing.getPackageName().equals(app.getPackageName())) {
                        appList.add(existing);
                    }
                }
            }
        }
        appList.add(app);
        this.apps = appList.toArray(new MDMApp[0]);
    }

    public void setApps(MDMApp[] apps) {
        // Stores the array reference as given; with null, toJson throws inside its apps loop and
        // omits apps and monitorOptIn.
        this.apps = apps;
    }

    public void setDateStart(Date date) {
        this.dateStart = date;
    }

    public void setDateSync(Date date) {
        this.dateSync = date;
    }

    public void setMonitorOptIn(MDMOptIn monitorOptIn) {
        this.monitorOptIn = monitorOptIn;
    }

    public void setStarted(boolean isStarted) {
        this.isStarted = isStarted;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            SimpleDateFormat format = JsonMapper.getDateFormat();
            json.put("isStarted", this.isStarted);
            if (this.dateStart != null) {
                json.put("dateStart", format.format(this.dateStart));
            }
            if (this.dateSync != null) {
                json.put("dateSync", format.format(this.dateSync));
            }
            JSONArray appsArray = new JSONArray();
            for (MDMApp app : this.apps) {
                appsArray.put(app.toJson());
            }
            json.put("apps", appsArray);
            // For a null monitorOptIn, Gson yields the text null, which the JSONObject constructor
            // rejects, so the key is left out.
            json.put("monitorOptIn", new JSONObject(JsonMapper.getGson().toJson(this.monitorOptIn)));
        } catch (Throwable e) {
            Logger.log(e, "mdm-appbehavior", Log.INFO);
        }
        return json;
    }
}
