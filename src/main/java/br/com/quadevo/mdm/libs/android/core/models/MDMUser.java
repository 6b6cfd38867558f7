/*
 * Holds one user's registration data (ids, start flag, start versions and date, server endpoints)
 * and converts it to and from org.json objects under matching keys. fromJson and toJson handle the
 * keys in the same order; in both, the first failure is logged and ends the work, leaving the
 * result only partly filled.
 */
package br.com.quadevo.mdm.libs.android.core.models;

import android.util.Log;

import br.com.quadevo.mdm.libs.android.core.Logger;
import br.com.quadevo.mdm.libs.android.core.JsonMapper;
import br.com.quadevo.mdm.libs.android.core.json.JsonSerializable;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class MDMUser implements Serializable, JsonSerializable {

    /**
     * Fixed so that Java-serialized copies keep deserializing while the fields stay compatible.
     */
    private static final long serialVersionUID = 8310158937611034623L;

    private String advertisingId;
    private String appId;
    private String euid;
    /**
     * Boxed so it can be null when never set or not read; isStarted reports null as false.
     */
    private Boolean started;
    private MDMEndpoints endpoints;
    private String startedSdkVersion;
    private String startedAppVersion;
    private Date startedDate;

    public MDMUser() {}

    public MDMUser(JSONObject jsonObject) {
        fromJson(jsonObject);
    }

    /**
     * Reads the keys in this order and stops at the first one that is missing or fails to parse;
     * fields already read keep their new values and the rest keep their old ones. Example: an
     * object without startedDate changes nothing, since the date is read first.
     */
    public void fromJson(JSONObject jsonObject) {

        try {
            startedDate = JsonMapper.getDateFormat().parse(jsonObject.getString("startedDate"));
            advertisingId = jsonObject.getString("advertisingId");
            appId = jsonObject.getString("appId");
            euid = jsonObject.getString("euid");
            started = jsonObject.getBoolean("started");
            startedSdkVersion = jsonObject.getString("startedSdkVersion");
            startedAppVersion = jsonObject.getString("startedAppVersion");
            // Endpoints are read as JSON text and mapped to MDMEndpoints with the shared Gson
            // instance, matching the nested object that toJson writes.
            endpoints = JsonMapper.getGson().fromJson(jsonObject.getString("endpoints"), MDMEndpoints.class);
        } catch (Throwable e) {
            Logger.log(e, "mdm-core", Log.INFO);
        }
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    public String getAppId() {
        return appId;
    }

    public MDMEndpoints getEndpoints() {
        return endpoints;
    }

    public String getEuid() {
        return euid;
    }

    public String getStartedAppVersion() {
        return startedAppVersion;
    }

    public Date getStartedDate() {
        return startedDate;
    }

    public String getStartedSdkVersion() {
        return startedSdkVersion;
    }

    public Boolean isStarted() {
        return started == null ? false : started;
    }

    public void setAdvertisingId(String advertisingId) {
        this.advertisingId = advertisingId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setEndpoints(MDMEndpoints endpoints) {
        this.endpoints = endpoints;
    }

    public void setEuid(String euid) {
        this.euid = euid;
    }

    public void setStarted(Boolean started) {
        this.started = started;
    }

    public void setStartedAppVersion(String startedAppVersion) {
        this.startedAppVersion = startedAppVersion;
    }

    public void setStartedDate(Date startedDate) {
        this.startedDate = startedDate;
    }

    public void setStartedSdkVersion(String startedSdkVersion) {
        this.startedSdkVersion = startedSdkVersion;
    }

    @Override
    public JSONObject toJson() {
        // startedDate is formatted first, so a null date throws before any key is added and an
        // empty object is returned; for the other fields a null value leaves its key out.
        JSONObject json = new JSONObject();
        try {
            json.put("startedDate", JsonMapper.getDateFormat().format(startedDate));
            json.put("advertisingId", advertisingId);
            json.put("appId", appId);
            json.put("euid", euid);
            json.put("started", started);
            json.put("startedSdkVersion", startedSdkVersion);
            json.put("startedAppVersion", startedAppVersion);
            // Endpoints go through Gson to text and back into a JSONObject so they nest as an
            // object rather than as a string.
            json.put("endpoints", new JSONObject(JsonMapper.getGson().toJson(endpoints)));
        } catch (Throwable e) {
            Logger.log(e, "mdm-core", Log.INFO);
        }
        return json;
    }
}
