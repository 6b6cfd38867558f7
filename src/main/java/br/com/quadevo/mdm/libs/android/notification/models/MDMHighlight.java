/*
 * Holds one optional flag under the "inbox" key, with JSON conversion. It is a boxed Boolean so it
 * can stay null when unset or when reading fails; a null value writes an object without the key.
 */
package br.com.quadevo.mdm.libs.android.notification.models;

import android.util.Log;

import br.com.quadevo.mdm.libs.android.core.Logger;
import br.com.quadevo.mdm.libs.android.core.json.JsonSerializable;

import java.io.Serializable;

import org.json.JSONObject;

public class MDMHighlight implements Serializable, JsonSerializable {

    private Boolean inbox;

    public MDMHighlight(Boolean inbox) {
        this.inbox = inbox;
    }

    public MDMHighlight(JSONObject json) {
        this.fromJson(json);
    }

    public void fromJson(JSONObject json) {
        try {
            // getBoolean also accepts the strings "true" and "false"; any other value, or a
            // missing key, leaves inbox null.
            this.inbox = json.getBoolean("inbox");
        } catch (Throwable t) {
            Logger.log(t, "mdm-notification", Log.INFO);
        }
    }

    public Boolean getInbox() {
        return inbox;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("inbox", inbox);
        } catch (Throwable t) {
            Logger.log(t, "mdm-notification", Log.INFO);
        }
        return json;
    }
}
