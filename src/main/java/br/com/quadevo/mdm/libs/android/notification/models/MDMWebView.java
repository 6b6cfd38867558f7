/*
 * Holds a title and URL for content shown in a web view, which can travel between components as a
 * Serializable extra. It converts to and from JSON under the keys title and url, and logs parsing
 * or serialization failures at INFO level without throwing.
 */
package br.com.quadevo.mdm.libs.android.notification.models;

import android.util.Log;

import br.com.quadevo.mdm.libs.android.core.Logger;
import br.com.quadevo.mdm.libs.android.core.json.JsonSerializable;

import java.io.Serializable;

import org.json.JSONObject;

public class MDMWebView implements Serializable, JsonSerializable {

    /**
     * A fixed serialVersionUID keeps serialized instances readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = -3827985674675266831L;

    private String title;
    private String url;

    public MDMWebView(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public MDMWebView(JSONObject jsonObject) {
        fromJson(jsonObject);
    }

    public void fromJson(JSONObject jsonObject) {
        try {
            // A missing title stops parsing before url is read, leaving url null.
            title = jsonObject.getString("title");
            url = jsonObject.getString("url");
        } catch (Throwable e) {
            Logger.log(e, "mdm-notification", Log.INFO);
        }
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("title", this.title);
            jsonObject.put("url", this.url);
        } catch (Throwable e) {
            Logger.log(e, "mdm-notification", Log.INFO);
        }
        return jsonObject;
    }
}
