/*
 * Inbox entry holding notification data plus a read flag and a status of new, bookmarked or
 * archived. Items built from data start as NEW and unread. Status and unread then change through
 * setters and persist through the "data", "unread" and "status" JSON keys.
 */
package br.com.quadevo.mdm.libs.android.notification.models;

import android.util.Log;

import br.com.quadevo.mdm.libs.android.core.Logger;
import br.com.quadevo.mdm.libs.android.core.json.JsonSerializable;

import java.io.Serializable;

import org.json.JSONObject;

public class MDMInboxItem implements Serializable, JsonSerializable {

    public enum Status {
        NEW("new"),
        BOOKMARK("bookmark"),
        ARCHIVED("archived");

        private String value;

        Status(String value) {
            this.value = value.toLowerCase();
        }

        /**
         * Case-sensitive; null and any unknown text fall back to NEW, so an unrecognized status
         * reads back as a new item.
         */
        public static Status fromString(String text) {
            if (text == null) return NEW;
            switch (text) {
                case "bookmark":
                    return BOOKMARK;
                case "archived":
                    return ARCHIVED;
                default:
                    return NEW;
            }
        }

        @Override
        public String toString() {
            return this.value;
        }
    }

    private MDMData data;
    private Boolean unread;
    private Status status;

    public MDMInboxItem(MDMData data) {
        this.data = data;
        this.status = Status.NEW;
        this.unread = true;
    }

    public MDMInboxItem(JSONObject json) {
        this.fromJson(json);
    }

    public void fromJson(JSONObject json) {
        try {
            this.data = new MDMData(json.getJSONObject("data"));
            // Both keys are required; if unread is missing, status is not read either and both
            // stay null.
            this.unread = json.getBoolean("unread");
            this.status = Status.fromString(json.getString("status"));
        } catch (Throwable t) {
            Logger.log(t, "mdm-notification", Log.INFO);
        }
    }

    public MDMData getData() {
        return data;
    }

    public Status getStatus() {
        return status;
    }

    public Boolean isUnread() {
        return unread;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public void setUnread(Boolean unread) {
        this.unread = unread;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("data", data.toJson());
            // A null unread removes the key, and a null status throws on the next line, so such an
            // item is written without a status.
            json.put("unread", unread);
            json.put("status", status.toString());
        } catch (Throwable t) {
            Logger.log(t, "mdm-notification", Log.INFO);
        }
        return json;
    }
}
