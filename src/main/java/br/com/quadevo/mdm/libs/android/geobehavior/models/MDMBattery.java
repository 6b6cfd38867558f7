/*
 * Holds a battery reading (charge percentage, charging flag, temperature) and converts it to and
 * from a flat org.json object with three keys. The field constructor and the JSON constructor fill
 * the same three fields, and the JSON constructor does so through fromJson.
 */
package br.com.quadevo.mdm.libs.android.geobehavior.models;

import android.util.Log;

import br.com.quadevo.mdm.libs.android.core.Logger;
import br.com.quadevo.mdm.libs.android.core.json.JsonSerializable;

import java.io.Serializable;

import org.json.JSONObject;

public class MDMBattery implements Serializable, JsonSerializable
{
    private static final long serialVersionUID = -261136369654651070L;

    private Integer percentage;
    private Boolean charging;
    private Integer temperature;

    public MDMBattery(Integer percentage, Boolean charging, Integer temperature)
    {
        this.percentage = percentage;
        this.charging = charging;
        this.temperature = temperature;
    }

    public MDMBattery(JSONObject json)
    {
        fromJson(json);
    }

    public void fromJson(JSONObject json)
    {
        try
        {
            // Keys are read in order and all are required. If one is missing or has the wrong
            // type, the fields already read keep their new values and the rest stay as they were,
            // which is null when the object was built from JSON.
            this.percentage = json.getInt("percentage");
            this.charging = json.getBoolean("charging");
            this.temperature = json.getInt("temperature");
        }
        catch(Throwable e)
        {
            Logger.log(e, "mdm-geobehavior", Log.INFO);
        }
    }

    @Override
    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("percentage", this.percentage);
            json.put("charging", this.charging);
            json.put("temperature", this.temperature);
        }
        catch(Throwable e)
        {
            Logger.log(e, "mdm-geobehavior", Log.INFO);
        }
        return json;
    }

    public Integer getPercentage()
    {
        return percentage;
    }

    public Boolean getCharging()
    {
        return charging;
    }

    public Integer getTemperature()
    {
        return temperature;
    }
}
