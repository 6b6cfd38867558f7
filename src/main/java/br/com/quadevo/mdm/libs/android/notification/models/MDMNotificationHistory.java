/*
 * Record of one notification's campaign and pushset, stamped with the time the record was created.
 * The JSON form stores the timestamp as text in the JsonMapper date format, and all three keys are
 * required on read.
 */
package br.com.quadevo.mdm.libs.android.notification.models;

import android.util.Log;

import br.com.quadevo.mdm.libs.android.core.JsonMapper;
import br.com.quadevo.mdm.libs.android.core.Logger;
import br.com.quadevo.mdm.libs.android.core.json.JsonSerializable;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class MDMNotificationHistory implements Serializable, JsonSerializable {

    private Date dateTime;
    private String campaign;
    private String pushset;

    public MDMNotificationHistory(String campaign, String pushset) {
        this.dateTime = new Date();
        this.campaign = campaign;
        this.pushset = pushset;
    }

    public MDMNotificationHistory(JSONObject json) {
        this.fromJson(json);
    }

    public void fromJson(JSONObject json) {
        try {
            SimpleDateFormat dateFormat = JsonMapper.getDateFormat();

            // The date is parsed first, so a missing or unparseable dateTime leaves campaign and
            // pushset null as well.
            this.dateTime = dateFormat.parse(json.getString("dateTime"));
            this.campaign = json.getString("campaign");
            this.pushset = json.getString("pushset");
        } catch (Throwable t) {
            Logger.log(t, "mdm-notification", Log.INFO);
        }
    }

    public String getCampaign() {
        return this.campaign;
    }

    public Date getDateTime() {
        return this.dateTime;
    }

    public String getPushset() {
        return this.pushset;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            SimpleDateFormat dateFormat = JsonMapper.getDateFormat();

            // A null dateTime fails inside format, so the catch returns an empty object and
            // campaign and pushset are not written.
            json.put("dateTime", dateFormat.format(this.dateTime));
            json.put("campaign", this.campaign);
            json.put("pushset", this.pushset);
        } catch (Throwable t) {
            Logger.log(t, "mdm-notification", Log.INFO);
        }
        return json;
    }
}
