/*
 * Central notification payload: campaign and pushset identifiers, display text, icons, an optional
 * validity window, feature names and nested content. It is built directly, from a flat string map
 * whose nested values are JSON text, or from a JSON object written by toJson. The map and direct
 * paths mint a fresh random id and the current timestamp, while the JSON path restores both. Dates
 * go through the JsonMapper date format in both directions. Conversion errors are caught and
 * logged, leaving the object partly filled instead of throwing.
 */
package br.com.quadevo.mdm.libs.android.notification.models;

import android.util.Log;

import br.com.quadevo.mdm.libs.android.core.JsonMapper;
import br.com.quadevo.mdm.libs.android.core.Logger;
import br.com.quadevo.mdm.libs.android.core.json.JsonSerializable;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MDMData implements Serializable, JsonSerializable {

    /**
     * Each value is the lowercase name that hasFeature looks for in the features array.
     */
    public enum Feature {
        PUSH("push"),
        INBOX("inbox"),
        INAPP("inapp");

        private String value;

        Feature(String value) {
            this.value = value.toLowerCase();
        }

        /**
         * Matching is exact and case-sensitive: null, "Inbox" or any unknown text all fall back to
         * PUSH.
         */
        public static Feature fromString(String text) {
            if (text == null) return PUSH;
            switch (text) {
                case "inbox":
                    return INBOX;
                case "inapp":
                    return INAPP;
                default:
                    return PUSH;
            }
        }

        @Override
        public String toString() {
            return this.value;
        }
    }

    public enum IconSmall {
        DEFAULT("default"),
        APP("app");

        private String value;

        IconSmall(String value) {
            this.value = value.toLowerCase();
        }

        /**
         * Same fallback rule: anything other than exactly "app", null included, gives DEFAULT.
         */
        public static IconSmall fromString(String text) {
            if (text == null) return DEFAULT;
            switch (text) {
                case "app":
                    return APP;
                default:
                    return DEFAULT;
            }
        }

        @Override
        public String toString() {
            return this.value;
        }
    }

    private static final long serialVersionUID = 3063546978974671125L;

    private String id;
    private Date dateTime;
    private String campaign;
    private String pushset;
    private String title;
    private String body;
    private String iconLarge;
    private IconSmall iconSmall;
    private Date dateStart;
    private Date dateEnd;
    /**
     * Feature names are kept as received, in their original case; hasFeature lowercases them only
     * when checking.
     */
    private String[] features;
    private MDMContent content;

    public MDMData(String campaign, String pushset, String title, String body, String iconLarge, IconSmall iconSmall, Date dateStart, Date dateEnd, String[] features, MDMContent content) {
        this.id = UUID.randomUUID().toString();
        this.dateTime = new Date();
        this.campaign = campaign;
        this.pushset = pushset;
        this.title = title;
        this.body = body;
        this.iconLarge = iconLarge;
        this.iconSmall = iconSmall;
        this.dateStart = dateStart;
        this.dateEnd = dateEnd;
        this.features = features;
        this.content = content;
    }

    public MDMData(Map<String, String> map) {
        this.fromMap(map);
    }

    public MDMData(JSONObject json) {
        this.fromJson(json);
    }

    public void fromJson(JSONObject json) {
        try {
            SimpleDateFormat dateFormat = JsonMapper.getDateFormat();

            // Required keys use getString, which throws when the key is missing, and the throw
            // skips every later field. A missing title, for example, leaves body, icons, dates,
            // features and content null. Optional keys (iconLarge, dateStart, dateEnd, features)
            // are guarded by has.
            this.id = json.getString("id");
            this.dateTime = dateFormat.parse(json.getString("dateTime"));
            this.campaign = json.getString("campaign");
            this.pushset = json.getString("pushset");
            this.title = json.getString("title");
            this.body = json.getString("body");
            if (json.has("iconLarge")) this.iconLarge = json.getString("iconLarge");
            // iconSmall is required on this path, so the null fallback in fromString is not
            // reached from here.
            this.iconSmall = IconSmall.fromString(json.getString("iconSmall"));
            if (json.has("dateStart")) this.dateStart = dateFormat.parse(json.getString("dateStart"));
            if (json.has("dateEnd")) this.dateEnd = dateFormat.parse(json.getString("dateEnd"));
            if (json.has("features")) {
                JSONArray features = json.getJSONArray("features");
                ArrayList<String> featureList = new ArrayList<>();
                for (int i = 0; i < features.length(); i++) {
                    String feature = features.getString(i);
                    featureList.add(feature);
                }
                this.features = featureList.toArray(new String[0]);
            }
            // MDMContent logs its own errors, so a malformed content object still yields a
            // non-null content.
            this.content = new MDMContent(json.getJSONObject("content"));
        } catch (Throwable t) {
            Logger.log(t, "mdm-notification", Log.INFO);
        }
    }

    public void fromMap(Map<String, String> map) {
        try {
            SimpleDateFormat dateFormat = JsonMapper.getDateFormat();

            // Id and timestamp are always generated here and never taken from the map.
            this.id = UUID.randomUUID().toString();
            this.dateTime = new Date();
            this.campaign = map.get("campaign");
            this.pushset = map.get("pushset");
            this.title = map.get("title");
            this.body = map.get("body");
            this.iconLarge = map.get("iconLarge");
            // A missing iconSmall entry gives null from the map, which fromString turns into
            // DEFAULT.
            this.iconSmall = IconSmall.fromString(map.get("iconSmall"));
            if (map.containsKey("dateStart")) this.dateStart = dateFormat.parse(map.get("dateStart"));
            if (map.containsKey("dateEnd")) this.dateEnd = dateFormat.parse(map.get("dateEnd"));
            if (map.containsKey("features")) {
                // Here features arrive as JSON array text, such as ["push","inbox"], not as a
                // parsed array.
                JSONArray features = new JSONArray(map.get("features"));
                ArrayList<String> featureList = new ArrayList<>();
                for (int i = 0; i < features.length(); i++) {
                    String feature = features.getString(i);
                    featureList.add(feature);
                }
                this.features = featureList.toArray(new String[0]);
            }
            // Content likewise arrives as JSON object text; text that does not parse ends in the
            // catch below with content left null.
            this.content = new MDMContent(new JSONObject(map.get("content")));
        } catch (Throwable t) {
            Logger.log(t, "mdm-notification", Log.INFO);
        }
    }

    public String getBody() {
        return this.body;
    }

    public String getCampaign() {
        return this.campaign;
    }

    public MDMContent getContent() {
        return this.content;
    }

    public Date getDateEnd() {
        return this.dateEnd;
    }

    public Date getDateStart() {
        return this.dateStart;
    }

    public Date getDateTime() {
        return this.dateTime;
    }

    public String[] getFeatures() {
        return this.features;
    }

    public String getIconLarge() {
        return this.iconLarge;
    }

    public IconSmall getIconSmall() {
        return this.iconSmall;
    }

    public String getId() {
        return this.id;
    }

    public String getPushset() {
        return this.pushset;
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * Case-insensitive membership test. Example: features ["Inbox","PUSH"] gives true for INBOX
     * and PUSH and false for INAPP; null features gives false.
     */
    public Boolean hasFeature(Feature feature) {
        ArrayList<String> featureList = new ArrayList<>();
        if (this.features != null) {
            for (String featureName : this.features) {
                featureList.add(featureName.toLowerCase());
            }
            return featureList.contains(feature.toString().toLowerCase());
        } else {
            return false;
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            SimpleDateFormat dateFormat = JsonMapper.getDateFormat();

            json.put("id", this.id);
            json.put("dateTime", dateFormat.format(this.dateTime));
            json.put("campaign", this.campaign);
            json.put("pushset", this.pushset);
            json.put("title", this.title);
            json.put("body", this.body);
            // org.json's put removes the key when the value is null, so a null iconLarge is
            // omitted, which matches the has check in fromJson.
            json.put("iconLarge", this.iconLarge);
            // A null iconSmall throws here; the catch then returns the object without dates,
            // features or content.
            json.put("iconSmall", this.iconSmall.toString());
            if (this.dateStart != null) json.put("dateStart", dateFormat.format(this.dateStart));
            if (this.dateEnd != null) json.put("dateEnd", dateFormat.format(this.dateEnd));
            // As in MDMContent, features are written only when non-null, and an empty array reads
            // back as zero-length rather than null.
            JSONArray features = new JSONArray();
            if (this.features != null) {
                for (String featureName : this.features) {
                    features.put(featureName);
                }
                json.put("features", features);
            }
            json.put("content", this.content.toJson());
        } catch (Throwable t) {
            Logger.log(t, "mdm-notification", Log.INFO);
        }
        return json;
    }
}
