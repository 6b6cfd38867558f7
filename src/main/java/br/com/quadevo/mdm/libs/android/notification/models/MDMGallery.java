/*
 * One gallery image (id, picture, caption and link url) as plain strings, with JSON conversion.
 * All four keys are required on read; a missing key throws, is logged, and leaves that field and
 * all later ones null. On write, a null field drops its key, because org.json's put removes the
 * mapping for null.
 */
package br.com.quadevo.mdm.libs.android.notification.models;

import android.util.Log;

import br.com.quadevo.mdm.libs.android.core.Logger;
import br.com.quadevo.mdm.libs.android.core.json.JsonSerializable;

import java.io.Serializable;

import org.json.JSONObject;

public class MDMGallery implements Serializable, JsonSerializable {

    private static final long serialVersionUID = 7958420983843936394L;

    private String id;
    private String picture;
    private String caption;
    private String url;

    /**
     * Leaves every field null, so toJson on such an instance yields an empty object.
     */
    public MDMGallery() {

    }

    public MDMGallery(String id, String picture, String caption, String url) {
        this.id = id;
        this.picture = picture;
        this.caption = caption;
        this.url = url;
    }

    public MDMGallery(JSONObject json) {
        this.fromJson(json);
    }

    public void fromJson(JSONObject json) {
        try {
            // Order matters: a missing picture leaves picture, caption and url null while id is
            // kept.
            this.id = json.getString("id");
            this.picture = json.getString("picture");
            this.caption = json.getString("caption");
            this.url = json.getString("url");
        } catch (Throwable t) {
            Logger.log(t, "mdm-notification", Log.INFO);
        }
    }

    public String getCaption() {
        return caption;
    }

    public String getId() {
        return id;
    }

    public String getPicture() {
        return picture;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", this.id);
            json.put("picture", this.picture);
            json.put("caption", this.caption);
            json.put("url", this.url);
        } catch (Throwable t) {
            Logger.log(t, "mdm-notification", Log.INFO);
        }
        return json;
    }
}
