/*
 * Holds one installed package and converts it to and from JSON, writing its dates as text through
 * JsonMapper's date format. Records are built either from the package manager or from stored JSON.
 * toJson writes the same four keys that fromJson reads.
 */
package br.com.quadevo.mdm.libs.android.appbehavior.models;

import android.util.Log;

import br.com.quadevo.mdm.libs.android.core.JsonMapper;
import br.com.quadevo.mdm.libs.android.core.Logger;
import br.com.quadevo.mdm.libs.android.core.json.JsonSerializable;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * One installed app: its package, its size in bytes, and when it was first installed and last
 * updated.
 */
public class MDMApp implements Serializable, JsonSerializable {

    private String packageName;
    private long totalSizeBytes;
    private Date firstInstall;
    private Date lastUpdate;

    public MDMApp(String packageName, long totalSizeBytes, Date firstInstall, Date lastUpdate) {
        this.packageName = packageName;
        this.totalSizeBytes = totalSizeBytes;
        this.firstInstall = firstInstall;
        this.lastUpdate = lastUpdate;
    }

    public MDMApp(JSONObject json) {
        fromJson(json);
    }

    /**
     * Every key is required.
     */
    public void fromJson(JSONObject json) {
        // Fields are set in key order, and any failure stops the rest after logging. If
        // firstInstall fails to parse, packageName and totalSizeBytes are already set and both
        // dates keep their earlier values, which are null for an object built from JSON.
        try {
            SimpleDateFormat format = JsonMapper.getDateFormat();
            packageName = json.getString("packageName");
            totalSizeBytes = json.getLong("totalSizeBytes");
            firstInstall = format.parse(json.getString("firstInstall"));
            lastUpdate = format.parse(json.getString("lastUpdate"));
        } catch (Throwable e) {
            Logger.log(e, "mdm-appbehavior", Log.INFO);
        }
    }

    public Date getFirstInstall() {
        return firstInstall;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public String getPackageName() {
        return packageName;
    }

    public long getTotalSizeBytes() {
        return totalSizeBytes;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // A null date makes format throw, which is caught here. The object then holds only the
            // keys put before it; with a null firstInstall, that is packageName and
            // totalSizeBytes.
            SimpleDateFormat format = JsonMapper.getDateFormat();
            json.put("packageName", packageName);
            json.put("totalSizeBytes", totalSizeBytes);
            json.put("firstInstall", format.format(firstInstall));
            json.put("lastUpdate", format.format(lastUpdate));
        } catch (Throwable e) {
            Logger.log(e, "mdm-appbehavior", Log.INFO);
        }
        return json;
    }
}
