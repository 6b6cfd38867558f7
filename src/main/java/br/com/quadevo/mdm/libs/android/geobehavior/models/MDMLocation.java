/*
 * Holds a single timestamped position fix (coordinates, altitude, accuracy, speed) and converts it
 * to and from a flat JSON object. The timestamp uses the shared date format from JsonMapper.
 */
package br.com.quadevo.mdm.libs.android.geobehavior.models;

import android.util.Log;

import br.com.quadevo.mdm.libs.android.core.JsonMapper;
import br.com.quadevo.mdm.libs.android.core.Logger;
import br.com.quadevo.mdm.libs.android.core.json.JsonSerializable;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

public class MDMLocation implements Serializable, JsonSerializable
{

    private static final long serialVersionUID = 7158445168894375436L;

    private Date dateTime;
    private Double latitude;
    private Double longitude;
    private Double altitude;
    private Float accuracy;
    private Float speed;

    public MDMLocation(Date dateTime, Double latitude, Double longitude, Double altitude, Float accuracy, Float speed)
    {
        this.dateTime = dateTime;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.accuracy = accuracy;
        this.speed = speed;
    }

    public MDMLocation(JSONObject json)
    {
        fromJson(json);
    }

    /**
     * All six keys are required and read in order. At the first missing or malformed key, the
     * fields read so far keep their values and the rest stay null when the object was built from
     * JSON.
     */
    public void fromJson(JSONObject json)
    {
        try
        {
            dateTime = JsonMapper.getDateFormat()
                                 .parse(json.getString("dateTime"));
            latitude = json.getDouble("latitude");
            longitude = json.getDouble("longitude");
            altitude = json.getDouble("altitude");
            // JSON numbers are read as double, so accuracy and speed are narrowed to float to
            // match their fields.
            accuracy = (float) json.getDouble("accuracy");
            speed = (float) json.getDouble("speed");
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
            // If dateTime is null or fails to format, nothing below runs and the returned object
            // is empty.
            json.put("dateTime", JsonMapper.getDateFormat()
                                           .format(dateTime));
            // org.json drops a key whose value is null, so a null field is left out here and then
            // makes fromJson stop at that key.
            json.put("latitude", latitude);
            json.put("longitude", longitude);
            json.put("altitude", altitude);
            json.put("accuracy", accuracy);
            json.put("speed", speed);
        }
        catch(Throwable e)
        {
            Logger.log(e, "mdm-geobehavior", Log.INFO);
        }
        return json;
    }

    public Float getAccuracy()
    {
        return accuracy;
    }

    public Double getAltitude()
    {
        return altitude;
    }

    public Date getDateTime()
    {
        return dateTime;
    }

    public Double getLatitude()
    {
        return latitude;
    }

    public Double getLongitude()
    {
        return longitude;
    }

    public Float getSpeed()
    {
        return speed;
    }
}
