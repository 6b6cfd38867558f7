/*
 * Holds a snapshot of device facts plus a started flag and start date, and moves it to and from
 * org.json objects. fromJson and toJson share the date format from JsonMapper, so what toJson
 * writes can be read back. Both catch every Throwable and log it, leaving a partly filled object
 * rather than failing. updateDeviceInfo merges fresh readings into the stored ones and raises the
 * updated flag when any of them differ.
 */
package br.com.quadevo.mdm.libs.android.core.models;

import android.util.Log;

import br.com.quadevo.mdm.libs.android.core.JsonMapper;
import br.com.quadevo.mdm.libs.android.core.Logger;
import br.com.quadevo.mdm.libs.android.core.json.JsonSerializable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MDMDevice implements JsonSerializable {

    private String carrier;
    private String codename;
    private Date dateTime;
    private String[] enabledAccessibilityServices;
    private boolean isRooted;
    private String locale;
    private String manufacturer;
    private String model;
    private String platform;
    private String systemVersion;
    private String timezone;

    /**
     * Set by updateDeviceInfo and never cleared in this class; toJson does not write it and
     * fromJson does not read it, so an object rebuilt from JSON starts with it false.
     */
    private boolean updated = false;

    private boolean isStarted = false;
    private Date dateStart = null;

    public MDMDevice() {
        this.isStarted = false;
        this.dateStart = null;
    }

    /**
     * A null or malformed object does not throw here: fromJson's catch logs the failure and the
     * fields keep their defaults or whatever was parsed before it.
     */
    public MDMDevice(JSONObject obj) {
        this.fromJson(obj);
    }

    public void fromJson(JSONObject json) {

        try {

            SimpleDateFormat dateformat = JsonMapper.getDateFormat();

            // A missing isStarted resets the flag to false rather than keeping the current value,
            // so a reused instance follows the JSON.
            if(json.has("isStarted")) {
                this.isStarted = json.getBoolean("isStarted");
            } else {
                this.isStarted = false;
            }

            if(json.has("dateStart")) {
                // The date must match JsonMapper.getDateFormat(), the same format toJson writes, or
                // parsing throws and the rest of the object is skipped.
                this.dateStart = dateformat.parse(json.getString("dateStart"));
            } else {
                this.dateStart = null;
            }

            // A missing dateTime clears the stored one; toJson omits the key when dateTime is
            // null, so null survives a round trip.
            if(json.has("dateTime")) {
                this.dateTime = dateformat.parse(json.getString("dateTime"));
            } else {
                this.dateTime = null;
            }

            // The opt getters return a default instead of throwing on a missing key, so these
            // fields never abort parsing; optBoolean gives false for isRooted.
            this.platform = json.optString("platform");
            this.systemVersion = json.optString("systemVersion");
            this.isRooted = json.optBoolean("isRooted");
            this.manufacturer = json.optString("manufacturer");
            this.model = json.optString("model");
            this.codename = json.optString("codename");
            this.carrier = json.optString("carrier");
            // Unlike the other fields, an absent key leaves the current array untouched instead of
            // clearing it; a present key replaces it with a new array in the JSON's order, even
            // when that array is empty.
            if (json.has("enabledAccessibilityServices")) {
                JSONArray arr = json.getJSONArray("enabledAccessibilityServices");
                List<String> list = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    list.add(arr.getString(i));
                }
                this.enabledAccessibilityServices = list.toArray(new String[0]);
            }
            this.timezone = json.optString("timezone");
            this.locale = json.optString("locale");

        } catch (Throwable e) {
            Logger.log(e, "mdm-devicebehavior", Log.INFO);
        }
    }

    public String getCarrier() {
        return carrier;
    }

    public String getCodename() {
        return codename;
    }

    public Date getDateStart() {
        return dateStart;
    }

    public Date getDateTime() {
        return dateTime;
    }

    public String[] getEnabledAccessibilityServices() {
        return enabledAccessibilityServices;
    }

    public String getLocale() {
        return locale;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    public String getPlatform() {
        return platform;
    }

    public boolean getStarted() {
        return this.isStarted;
    }

    public String getSystemVersion() {
        return systemVersion;
    }

    public String getTimezone() {
        return timezone;
    }

    public boolean isRooted() {
        return isRooted;
    }

    /**
     * Reports whether updateDeviceInfo has changed any value since this object was created;
     * refreshing dateTime alone does not count.
     */
    public boolean isUpdated() {
        return this.updated;
    }

    public void setDateStart(Date dateStart) {
        this.dateStart = dateStart;
    }

    public void setStarted(boolean started) {
        this.isStarted = started;
    }

    @Override
    public JSONObject toJson() {

        JSONObject obj = new JSONObject();

        try {

            SimpleDateFormat dateFormat = JsonMapper.getDateFormat();

            // isStarted is written unconditionally, while the two dates are omitted when null,
            // matching fromJson's has() checks that turn a missing key back into null.
            obj.put("isStarted", this.isStarted);
            if (this.dateStart != null) {
                obj.put("dateStart", dateFormat.format(this.dateStart));
            }
            if (this.dateTime != null) {
                obj.put("dateTime", dateFormat.format(this.dateTime));
            }
            // With org.json put, a null value removes the key, so null strings are left out and
            // come back from optString as its default rather than null.
            obj.put("platform", this.platform);
            obj.put("systemVersion", this.systemVersion);
            obj.put("isRooted", this.isRooted);
            obj.put("manufacturer", this.manufacturer);
            obj.put("model", this.model);
            obj.put("codename", this.codename);
            obj.put("carrier", this.carrier);
            // The array key is always written, empty when the field is null, so a round trip turns
            // null into an empty array; Arrays.equals treats the two as different in
            // updateDeviceInfo.
            JSONArray arr = new JSONArray();
            if (this.enabledAccessibilityServices != null) {
                for (String accessibility : enabledAccessibilityServices) {
                    arr.put(accessibility);
                }
            }
            obj.put("enabledAccessibilityServices", arr);
            obj.put("timezone", this.timezone);
            obj.put("locale", this.locale);

        } catch (Throwable e) {
            Logger.log(e, "mdm-devicebehavior", Log.INFO);
        }

        return obj;
    }

    /**
     * This method verify if needs to update the device information
     * @param platform The platform of the device
     * @param systemVersion Version of the android OS
     * @param isRooted If the device is rooted
     * @param manufacturer Manufacturer of the device
     * @param model The model of the device
     * @param codename Codename of the device
     * @param carrier Current carrier
     * @param enabledAccessibilityServices Enabled accessibility services
     * @param timezone Current timezone
     * @param locale Current locale
     */
    public void updateDeviceInfo(String platform,
                                 String systemVersion,
                                 boolean isRooted,
                                 String manufacturer,
                                 String model,
                                 String codename,
                                 String carrier,
                                 String[] enabledAccessibilityServices,
                                 String timezone,
                                 String locale) {


        //Atualiza a data
        this.dateTime = new Date();

        // Each string is taken only when non-null and different, so passing null keeps the stored
        // value and never counts as a change; for example a stored model of A with an incoming
        // null stays A and updated is unchanged.
        if(platform != null && !platform.equals(this.platform)) {
            this.platform = platform;
            this.updated = true;
        }

        if(systemVersion != null && !systemVersion.equals(this.systemVersion)) {
            this.systemVersion = systemVersion;
            this.updated = true;
        }

        if(isRooted != this.isRooted) {
            this.isRooted = isRooted;
            this.updated = true;
        }

        if(manufacturer != null && !manufacturer.equals(this.manufacturer)) {
            this.manufacturer = manufacturer;
            this.updated = true;
        }

        if(model != null && !model.equals(this.model)) {
            this.model = model;
            this.updated = true;
        }

        if(codename != null && !codename.equals(this.codename)) {
            this.codename = codename;
            this.updated = true;
        }

        if(carrier != null && !carrier.equals(this.carrier)) {
            this.carrier = carrier;
            this.updated = true;
        }

        // The array is compared element by element and, unlike the strings, a null argument is
        // accepted: it replaces a non-null stored array and marks the object updated.
        if (!Arrays.equals(enabledAccessibilityServices, this.enabledAccessibilityServices)) {
            this.enabledAccessibilityServices = enabledAccessibilityServices;
            this.updated = true;
        }

        if (timezone != null && !timezone.equals(this.timezone)) {
            this.timezone = timezone;
            this.updated = true;
        }

        if (locale != null && !locale.equals(this.locale)) {
            this.locale = locale;
            this.updated = true;
        }

    }

}
