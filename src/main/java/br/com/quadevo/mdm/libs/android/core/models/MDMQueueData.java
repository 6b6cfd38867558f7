/*
 * Describes one queued call: its date, an id derived from the JSON body by IdGenerator, the body
 * itself, an endpoint alias and a method name, and converts it to and from org.json. The
 * JSONObject constructor restores a saved entry, keeping its stored id rather than generating a
 * new one.
 */
package br.com.quadevo.mdm.libs.android.core.models;

import android.util.Log;

import br.com.quadevo.mdm.libs.android.core.JsonMapper;
import br.com.quadevo.mdm.libs.android.core.Logger;
import br.com.quadevo.mdm.libs.android.core.json.JsonSerializable;
import br.com.quadevo.mdm.libs.android.core.utils.IdGenerator;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class MDMQueueData implements Serializable, JsonSerializable {

    private static final long serialVersionUID = -555525537584680475L;

    private Date date;
    private String id;
    private String json;
    private String urlAlias;
    private String method;

    /**
     * The id is computed from the body once here; setJson does not recompute it.
     */
    public MDMQueueData(Date date, String json, String urlAlias, String method) {
        this.id = IdGenerator.generateId(json);
        this.date = date;
        this.json = json;
        this.urlAlias = urlAlias;
        this.method = method;
    }

    public MDMQueueData(JSONObject obj) {
        this.fromJson(obj);
    }

    public void fromJson(JSONObject json) {
        try {
            SimpleDateFormat dateFormat = JsonMapper.getDateFormat();
            // Uses getString, which throws on a missing key, so fields are read in this order and
            // the first missing one stops the rest; a missing date leaves every field null.
            this.date = dateFormat.parse(json.getString("date"));
            this.id = json.getString("id");
            this.json = json.getString("json");
            this.urlAlias = json.getString("urlAlias");
            this.method = json.getString("method");
        } catch (Throwable e) {
            Logger.log(e, "mdm-core", Log.INFO);
        }
    }

    public Date getDate() {
        return this.date;
    }

    public String getId() {
        return this.id;
    }

    public String getJson() {
        return this.json;
    }

    public String getMethod() {
        return method;
    }

    public String getUrlAlias() {
        return urlAlias;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setUrlAlias(String urlAlias) {
        this.urlAlias = urlAlias;
    }

    @Override
    public JSONObject toJson() {

        JSONObject obj = new JSONObject();

        try {
            // A null date makes format throw before any key is put, so the catch returns an empty
            // object.
            obj.put("date", JsonMapper.getDateFormat().format(this.date));
            obj.put("id", this.id);
            obj.put("json", this.json);
            obj.put("urlAlias", this.urlAlias);
            obj.put("method", this.method);
        } catch (Throwable e) {
            Logger.log(e, "mdm-core", Log.INFO);
        }

        return obj;
    }

    @Override
    public String toString() {
        // Prints the date with Date.toString, not the JSON date format.
        return String.format("MDMQueue Date: %s JSON: %s URL: %s METHOD: %s",
                this.getDate(),
                this.getJson(),
                this.getUrlAlias(),
                this.getMethod());
    }
}
