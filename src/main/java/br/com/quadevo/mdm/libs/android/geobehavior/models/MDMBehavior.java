/*
 * Records one behavior sample taken at a point in time: an activity label, a headphone state, and
 * optional nested weather, battery, connected Wi-Fi and a list of visible Wi-Fi networks. Each
 * nested part is serialized by its own toJson/fromJson, so the JSON is an object with a required
 * dateTime string, optional nested objects and an array. resolveActivityType turns an integer code
 * into a label string of the kind kept in activityType, which setActivityType can also replace
 * later.
 */
package br.com.quadevo.mdm.libs.android.geobehavior.models;

import android.util.Log;

import br.com.quadevo.mdm.libs.android.core.JsonMapper;
import br.com.quadevo.mdm.libs.android.core.Logger;
import br.com.quadevo.mdm.libs.android.core.json.JsonSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MDMBehavior implements Serializable, JsonSerializable
{
    private static final long serialVersionUID = 5436691286321111217L;

    private Date dateTime;
    private String activityType;
    private Boolean headphonePluggedIn;
    private MDMWeather weather;
    private MDMBattery battery;
    private MDMWifi wifiConnected;
    /**
     * Stays null when built from JSON without this key. toJson still writes an empty array for it,
     * so a round trip turns null into an empty array.
     */
    private MDMWifi[] wifiAvailable;

    public MDMBehavior(Date dateTime, String activityType, Boolean headphonePluggedIn, MDMWeather weather, MDMBattery battery, MDMWifi wifiConnected, MDMWifi[] wifiAvailable)
    {
        this.dateTime = dateTime;
        this.activityType = activityType;
        this.headphonePluggedIn = headphonePluggedIn;
        this.weather = weather;
        this.battery = battery;
        this.wifiConnected = wifiConnected;
        this.wifiAvailable = wifiAvailable;
    }

    public MDMBehavior(JSONObject json)
    {
        fromJson(json);
    }

    /**
     * Maps a numeric code to a label through a switch. 4, 6 and every code not listed fall through
     * to UNKNOWN, so 3 gives STILL, 16 gives IN_ROAD_VEHICLE and 9 gives UNKNOWN.
     */
    public static String resolveActivityType(int activityCode)
    {
        switch(activityCode)
        {
            case 0:
                return "IN_VEHICLE";
            case 1:
                return "ON_BICYCLE";
            case 2:
                return "ON_FOOT";
            case 3:
                return "STILL";
            case 4:
            case 6:
            default:
                return "UNKNOWN";
            case 5:
                return "TILTING";
            case 7:
                return "WALKING";
            case 8:
                return "RUNNING";
            case 16:
                return "IN_ROAD_VEHICLE";
            case 17:
                return "IN_RAIL_VEHICLE";
        }
    }


    public void fromJson(JSONObject json)
    {
        try
        {
            // dateTime is the only required key and is parsed first. If it is missing or does not
            // match the shared date format, the exception skips every optional field below and
            // leaves them null.
            this.dateTime = JsonMapper.getDateFormat()
                                      .parse(json.getString("dateTime"));
            if(json.has("activityType"))
            {
                this.activityType = json.getString("activityType");
            }
            if(json.has("headphonePluggedIn"))
            {
                this.headphonePluggedIn = json.getBoolean("headphonePluggedIn");
            }
            if(json.has("weather"))
            {
                this.weather = new MDMWeather(json.getJSONObject("weather"));
            }
            if(json.has("battery"))
            {
                this.battery = new MDMBattery(json.getJSONObject("battery"));
            }
            if(json.has("wifiConnected"))
            {
                this.wifiConnected = new MDMWifi(json.getJSONObject("wifiConnected"));
            }
            if(json.has("wifiAvailable"))
            {
                // Each element is parsed by its own MDMWifi constructor, which catches its own
                // failures, so a malformed element still adds a partly filled entry. An element
                // that is not an object throws here instead and leaves wifiAvailable unset.
                JSONArray jsonAvailables = json.getJSONArray("wifiAvailable");
                List<MDMWifi> wifiAvailables = new ArrayList<>();
                for(int i = 0; i < jsonAvailables.length(); i++)
                {
                    JSONObject jsonAvailable = jsonAvailables.getJSONObject(i);
                    wifiAvailables.add(new MDMWifi(jsonAvailable));
                }
                this.wifiAvailable = wifiAvailables.toArray(new MDMWifi[] {});
            }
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
            // Written first and unconditionally; if formatting throws, the catch returns an object
            // with no keys.
            json.put("dateTime", JsonMapper.getDateFormat()
                                           .format(dateTime));
            // Each optional value is written only when non-null, matching the has() checks in
            // fromJson.
            if(this.activityType != null)
            {
                json.put("activityType", this.activityType);
            }
            if(this.headphonePluggedIn != null)
            {
                json.put("headphonePluggedIn", this.headphonePluggedIn);
            }
            if(this.weather != null)
            {
                json.put("weather", this.weather.toJson());
            }
            if(this.battery != null)
            {
                json.put("battery", this.battery.toJson());
            }
            if(this.wifiConnected != null)
            {
                json.put("wifiConnected", this.wifiConnected.toJson());
            }
            // The array key is always written. Each element's toJson is called directly, so every
            // element must be non-null.
            JSONArray wifiAvailableJsonArray = new JSONArray();
            if(this.wifiAvailable != null)
            {
                for(MDMWifi wifi : wifiAvailable)
                {
                    wifiAvailableJsonArray.put(wifi.toJson());
                }
            }
            json.put("wifiAvailable", wifiAvailableJsonArray);
        }
        catch(Throwable e)
        {
            Logger.log(e, "mdm-geobehavior", Log.INFO);
        }
        return json;
    }

    public Date getDateTime()
    {
        return dateTime;
    }

    public String getActivityType()
    {
        return activityType;
    }

    public Boolean getHeadphonePluggedIn()
    {
        return headphonePluggedIn;
    }

    public MDMWeather getWeather()
    {
        return weather;
    }

    public MDMBattery getBattery()
    {
        return battery;
    }

    public MDMWifi[] getWifiAvailable()
    {
        return wifiAvailable;
    }

    public MDMWifi getWifiConnected()
    {
        return wifiConnected;
    }

    public void setActivityType(String activityType)
    {
        this.activityType = activityType;
    }
}
