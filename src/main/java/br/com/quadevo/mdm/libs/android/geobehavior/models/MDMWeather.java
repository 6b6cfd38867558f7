/*
 * Holds a weather reading (temperature, feels-like temperature, condition text) and maps it to and
 * from a flat JSON object whose three keys match the field names.
 */
package br.com.quadevo.mdm.libs.android.geobehavior.models;

import android.util.Log;

import br.com.quadevo.mdm.libs.android.core.Logger;
import br.com.quadevo.mdm.libs.android.core.json.JsonSerializable;

import java.io.Serializable;

import org.json.JSONObject;

public class MDMWeather implements Serializable, JsonSerializable
{
    private static final long serialVersionUID = -8033584095743033653L;

    private Float temperature;
    private Float feelsLike;
    private String condition;

    public MDMWeather(Float temperature, Float feelsLike, String condition)
    {
        this.temperature = temperature;
        this.feelsLike = feelsLike;
        this.condition = condition;
    }

    public MDMWeather(JSONObject json)
    {
        fromJson(json);
    }

    /**
     * All three keys are required and read in order, with the numbers read as double and narrowed
     * to float. On the first failure the remaining fields stay unset and the exception is only
     * logged.
     */
    public void fromJson(JSONObject json)
    {
        try
        {
            temperature = (float) json.getDouble("temperature");
            feelsLike = (float) json.getDouble("feelsLike");
            condition = json.getString("condition");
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
            // org.json leaves a null field out of the output, and fromJson then treats the missing
            // key as a failure.
            json.put("temperature", temperature);
            json.put("feelsLike", feelsLike);
            json.put("condition", condition);
        }
        catch(Throwable e)
        {
            Logger.log(e, "mdm-geobehavior", Log.INFO);
        }
        return json;
    }

    public String getCondition()
    {
        return condition;
    }

    public Float getFeelsLike()
    {
        return feelsLike;
    }

    public Float getTemperature()
    {
        return temperature;
    }
}
