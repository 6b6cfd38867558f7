/*
 * Holds one selectable survey choice, an id with its description, and converts it to and from JSON
 * under the keys id and description, logging any failure at INFO level instead of throwing.
 */
package br.com.quadevo.mdm.libs.android.notification.models;

import android.util.Log;

import br.com.quadevo.mdm.libs.android.core.Logger;
import br.com.quadevo.mdm.libs.android.core.json.JsonSerializable;

import java.io.Serializable;

import org.json.JSONObject;

public class MDMSurveyOption implements Serializable, JsonSerializable {

    private String id;
    private String description;

    /**
     * This constructor leaves id null, and JSONObject.put with a null value stores nothing, so
     * toJson then writes no id key.
     */
    public MDMSurveyOption(String description) {
        this.description = description;
    }

    public MDMSurveyOption(JSONObject jsonObject) {
        fromJson(jsonObject);
    }

    public void fromJson(JSONObject jsonObject) {
        try {
            // id is read first, so if it is missing, description is not read and keeps its
            // previous value.
            id = jsonObject.getString("id");
            description = jsonObject.getString("description");
        } catch (Throwable e) {
            Logger.log(e, "mdm-notification", Log.INFO);
        }
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", this.id);
            jsonObject.put("description", this.description);
        } catch (Throwable e) {
            Logger.log(e, "mdm-notification", Log.INFO);
        }
        return jsonObject;
    }
}
