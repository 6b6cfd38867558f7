/*
 * Wraps notification data with an optional later date that is set after construction through
 * setDateLater. JSON holds the data under "data" and, only when present, the date under
 * "dateLater", using the JsonMapper date format.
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

public class MDMInAppItem implements Serializable, JsonSerializable {

    private MDMData data;
    private Date dateLater;

    public MDMInAppItem(MDMData data) {
        this.data = data;
    }

    public MDMInAppItem(JSONObject json) {
        this.fromJson(json);
    }

    public void fromJson(JSONObject json) {
        try {
            SimpleDateFormat dateFormat = JsonMapper.getDateFormat();

            // Data is required here; since MDMData logs its own errors, a malformed data object
            // still produces an MDMData with null fields instead of failing at this point.
            this.data = new MDMData(json.getJSONObject("data"));
            if (json.has("dateLater"))
                this.dateLater = dateFormat.parse(json.getString("dateLater"));
        } catch (Throwable t) {
            Logger.log(t, "mdm-notification", Log.INFO);
        }
    }

    public MDMData getData() {
        return data;
    }

    public Date getDateLater() {
        return dateLater;
    }

    public void setDateLater(Date dateLater) {
        this.dateLater = dateLater;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            SimpleDateFormat dateFormat = JsonMapper.getDateFormat();

            // A null data throws here, so the catch returns an empty object and dateLater is
            // dropped too.
            json.put("data", this.data.toJson());
            if (this.dateLater != null) json.put("dateLater", dateFormat.format(this.dateLater));
        } catch (Throwable t) {
            Logger.log(t, "mdm-notification", Log.INFO);
        }
        return json;
    }
}
