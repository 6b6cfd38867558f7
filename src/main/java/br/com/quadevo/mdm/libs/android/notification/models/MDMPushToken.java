/*
 * Push token kept with the time it was recorded and an MDMOptIn value that is attached separately
 * through setPushOptIn. The token constructor stamps the current time, while the no-argument
 * constructor leaves every field null. In JSON, dateTime and token are optional, while pushOptIn
 * is required and is stored as a nested object produced by the JsonMapper serializer.
 */
package br.com.quadevo.mdm.libs.android.notification.models;

import android.util.Log;

import br.com.quadevo.mdm.libs.android.core.models.MDMOptIn;

import br.com.quadevo.mdm.libs.android.core.JsonMapper;
import br.com.quadevo.mdm.libs.android.core.Logger;
import br.com.quadevo.mdm.libs.android.core.json.JsonSerializable;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class MDMPushToken implements Serializable, JsonSerializable {

    private Date dateTime;
    private String token;
    private MDMOptIn pushOptIn;

    public MDMPushToken() {

    }

    public MDMPushToken(String token) {
        this.dateTime = new Date();
        this.token = token;
    }

    public MDMPushToken(JSONObject json) {
        this.fromJson(json);
    }

    public void fromJson(JSONObject json) {
        try {
            SimpleDateFormat dateFormat = JsonMapper.getDateFormat();

            // Absent keys reset fields to null explicitly, so calling fromJson on a reused
            // instance does not keep a stale date or token.
            if (json.has("dateTime")) this.dateTime = dateFormat.parse(json.getString("dateTime"));
            else this.dateTime = null;
            if (json.has("token")) this.token = json.getString("token");
            else this.token = null;
            // getString coerces a nested object to its JSON text, so the object written by toJson
            // reads back here. A missing pushOptIn throws only after date and token are already
            // set.
            this.pushOptIn = JsonMapper.getGson().fromJson(json.getString("pushOptIn"), MDMOptIn.class);
        } catch (Throwable t) {
            Logger.log(t, "mdm-notification", Log.INFO);
        }
    }

    public Date getDateTime() {
        return this.dateTime;
    }

    public MDMOptIn getPushOptIn() {
        return this.pushOptIn;
    }

    public String getToken() {
        return this.token;
    }

    public void setPushOptIn(MDMOptIn pushOptIn) {
        this.pushOptIn = pushOptIn;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            SimpleDateFormat dateFormat = JsonMapper.getDateFormat();

            if (this.dateTime != null) json.put("dateTime", dateFormat.format(this.dateTime));
            if (this.token != null) json.put("token", this.token);
            // The serializer's text is reparsed so pushOptIn is embedded as an object rather than
            // as a quoted string.
            json.put("pushOptIn", new JSONObject(JsonMapper.getGson().toJson(this.pushOptIn)));
        } catch (Throwable t) {
            Logger.log(t, "mdm-notification", Log.INFO);
        }
        return json;
    }
}
