/*
 * Holds a location fix and an optional visit start, formatted with JsonMapper's shared date
 * format. fromJson fills the fields and toJson writes them back, leaving visitStart out when it is
 * null, so a stored entry reads back the same way.
 */
package br.com.quadevo.mdm.libs.android.geobehavior.models;

import android.util.Log;

import br.com.quadevo.mdm.libs.android.core.JsonMapper;
import br.com.quadevo.mdm.libs.android.core.Logger;
import br.com.quadevo.mdm.libs.android.core.json.JsonSerializable;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

/**
 * One geo entry: a location fix and, during a visit, when the visit started.
 */
public class MDMGeo implements Serializable, JsonSerializable
{
    private MDMLocation location;
    private Date visitStart;

    public MDMGeo(JSONObject json)
    {
        fromJson(json);
    }

    /**
     * location is required; visitStart is optional.
     */
    public void fromJson(JSONObject json)
    {
        try
        {
            location = new MDMLocation(json.getJSONObject("location"));
            // An absent key gives null; a date that fails to parse is caught below, leaving
            // location set and visitStart as it was.
            visitStart = json.has("visitStart") ? JsonMapper.getDateFormat().parse(json.getString("visitStart")) : null;
        }
        catch(Throwable e)
        {
            Logger.log(e, "mdm-geobehavior", Log.INFO);
        }
    }

    public MDMLocation getLocation()
    {
        return location;
    }

    public Date getVisitStart()
    {
        return visitStart;
    }

    @Override
    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();
        try
        {
            // Any failure here is logged and the object built so far is returned, so callers never
            // get an exception.
            json.put("location", location.toJson());
            if(visitStart != null)
            {
                json.put("visitStart", JsonMapper.getDateFormat().format(visitStart));
            }
        }
        catch(Throwable e)
        {
            Logger.log(e, "mdm-geobehavior", Log.INFO);
        }
        return json;
    }
}
