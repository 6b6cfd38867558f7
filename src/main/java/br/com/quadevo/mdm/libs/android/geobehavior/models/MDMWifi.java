/*
 * Describes one Wi-Fi network (name, hardware address, frequency, signal strength) and maps it to
 * and from a flat JSON object. MDMBehavior uses it for the connected network and for each entry in
 * its list of visible networks.
 */
package br.com.quadevo.mdm.libs.android.geobehavior.models;

import android.util.Log;

import br.com.quadevo.mdm.libs.android.core.Logger;
import br.com.quadevo.mdm.libs.android.core.json.JsonSerializable;

import java.io.Serializable;

import org.json.JSONObject;

public class MDMWifi implements Serializable, JsonSerializable
{
    private static final long serialVersionUID = 6212443413990879628L;

    private String ssid;
    private String bssid;
    private Integer frequency;
    private Integer signalStrenght;

    public MDMWifi(String ssid, String bssid, Integer frequency, Integer signalStrenght)
    {
        this.ssid = ssid;
        this.bssid = bssid;
        this.frequency = frequency;
        this.signalStrenght = signalStrenght;
    }

    public MDMWifi(JSONObject json)
    {
        fromJson(json);
    }

    public void fromJson(JSONObject json)
    {
        try
        {
            // All four keys are required and read in order. A failure leaves the fields after it
            // unset and is only logged, so callers still get an object back.
            this.ssid = json.getString("ssid");
            this.bssid = json.getString("bssid");
            this.frequency = json.getInt("frequency");
            this.signalStrenght = json.getInt("signalStrenght");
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
            json.put("ssid", this.ssid);
            json.put("bssid", this.bssid);
            json.put("frequency", this.frequency);
            // This key text must match the one read in fromJson exactly, and so must any JSON
            // stored earlier with it.
            json.put("signalStrenght", this.signalStrenght);
        }
        catch(Throwable e)
        {
            Logger.log(e, "mdm-geobehavior", Log.INFO);
        }
        return json;
    }

    public String getBssid()
    {
        return bssid;
    }

    public Integer getFrequency()
    {
        return frequency;
    }

    public Integer getSignalStrenght()
    {
        return signalStrenght;
    }

    public String getSsid()
    {
        return ssid;
    }


}
