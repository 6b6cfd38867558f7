/*
 * Optional content attached to a notification (web view, survey, gallery images and a highlight
 * flag), converted to and from JSON. Each key is optional on read and is written only when its
 * field is non-null, so a round trip keeps absent parts absent. Parse and write errors are caught
 * and logged rather than thrown, so one bad section can leave later fields unset.
 */
package br.com.quadevo.mdm.libs.android.notification.models;

import android.util.Log;

import br.com.quadevo.mdm.libs.android.core.Logger;
import br.com.quadevo.mdm.libs.android.core.json.JsonSerializable;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MDMContent implements Serializable, JsonSerializable {

    private static final long serialVersionUID = 0;

    private MDMWebView webView;
    private MDMSurvey survey;
    private MDMGallery[] gallery;
    private MDMHighlight highlight;

    public MDMContent(MDMWebView webView, MDMSurvey survey, MDMGallery[] gallery, MDMHighlight highlight) {
        this.webView = webView;
        this.survey = survey;
        this.gallery = gallery;
        this.highlight = highlight;
    }

    public MDMContent(JSONObject json) {
        this.fromJson(json);
    }

    public void fromJson(JSONObject json) {
        // Keys are read in order and a failure stops the rest, so a malformed survey leaves
        // gallery and highlight null even when they are present.
        try {
            if (json.has("webView")) this.webView = new MDMWebView(json.getJSONObject("webView"));
            if (json.has("survey")) this.survey = new MDMSurvey(json.getJSONObject("survey"));
            if (json.has("gallery")) {
                JSONArray gallery = json.getJSONArray("gallery");
                ArrayList<MDMGallery> galleryList = new ArrayList<>();
                // One bad entry aborts the loop before the assignment below, leaving gallery null
                // rather than partly filled.
                for (int i = 0; i < gallery.length(); i++) {
                    JSONObject jsonGallery = gallery.getJSONObject(i);
                    galleryList.add(new MDMGallery(jsonGallery));
                }
                this.gallery = galleryList.toArray(new MDMGallery[0]);
            }
            if (json.has("highlight")) {
                this.highlight = new MDMHighlight(json.getJSONObject("highlight"));
            }
        } catch (Throwable t) {
            Logger.log(t, "mdm-notification", Log.INFO);
        }
    }

    public MDMGallery[] getGallery() {
        return gallery;
    }

    public MDMHighlight getHighlight() {
        return highlight;
    }

    public MDMSurvey getSurvey() {
        return survey;
    }

    public MDMWebView getWebView() {
        return webView;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            if (webView != null) json.put("webView", webView.toJson());
            if (survey != null) json.put("survey", survey.toJson());
            // A non-null but empty gallery is written as an empty array, which reads back as a
            // zero-length array, not null.
            JSONArray gallery = new JSONArray();
            if (this.gallery != null) {
                for (MDMGallery image : this.gallery) {
                    gallery.put(image.toJson());
                }
                json.put("gallery", gallery);
            }
            if (this.highlight != null) json.put("highlight", this.highlight.toJson());
        } catch (Throwable t) {
            Logger.log(t, "mdm-notification", Log.INFO);
        }
        return json;
    }
}
