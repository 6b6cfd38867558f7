/*
 * Holds the state of a tracking run: whether it has started and when, the latest geo record, a
 * rolling history of geo records, and a location opt-in. addGeoHistory keeps the history to
 * roughly the past week by rebuilding the array on each call. fromJson and toJson move the whole
 * snapshot through one JSON object, with the opt-in converted through Gson.
 */
package br.com.quadevo.mdm.libs.android.geobehavior.models;

import android.util.Log;

import br.com.quadevo.mdm.libs.android.core.models.MDMOptIn;

import br.com.quadevo.mdm.libs.android.core.JsonMapper;
import br.com.quadevo.mdm.libs.android.core.Logger;
import br.com.quadevo.mdm.libs.android.core.json.JsonSerializable;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MDMSnapshot implements Serializable, JsonSerializable
{
    private boolean isStarted = false;
    private Date dateStart = null;
    private MDMGeo geoLatest = null;
    /**
     * Starts as an empty array in the no-argument constructor. With the JSON constructor, it gets
     * a value only when fromJson reaches the geoHistory step.
     */
    private MDMGeo[] geoHistory;
    private MDMOptIn locationOptIn = null;

    public MDMSnapshot()
    {
        geoHistory = new MDMGeo[] {};
    }

    public MDMSnapshot(JSONObject json)
    {
        fromJson(json);
    }

    public void addGeoHistory(MDMGeo geo)
    {
        // Keeps entries from the last seven days, dropping the one recorded at this visit's time
        Calendar newCalendar = Calendar.getInstance();
        // The cutoff is now minus seven calendar days. The test below is strict, so an entry dated
        // exactly at the cutoff is dropped.
        newCalendar.add(Calendar.DATE, -7);
        long daysAgo = newCalendar.getTimeInMillis();
        // Stays 0 when the new record has no visit start, so only an entry timestamped at the
        // epoch would match. Otherwise it takes the new record's location time, not its visit
        // start.
        long visitStart = 0;
        if(geo.getVisitStart() != null){
            visitStart = geo.getLocation().getDateTime().getTime();
        }

        List<MDMGeo> geoHistoryList = new ArrayList<>(0);
        for(MDMGeo g : this.geoHistory)
        {
            long dateTimeMS = g.getLocation().getDateTime().getTime();
            // Example: on day 10, an entry from day 2 is removed as too old, an entry with the
            // same location time as geo is removed, and one from day 5 is kept. geo is then
            // appended, so it replaces its same-time twin at the end.
            if(dateTimeMS > daysAgo && dateTimeMS != visitStart){
                geoHistoryList.add(g);
            }
        }
        // Appended without the age check, so it is kept even if its own time is older than the
        // cutoff.
        geoHistoryList.add(geo);
        this.geoHistory = geoHistoryList.toArray(new MDMGeo[] {});
    }

    public void fromJson(JSONObject json)
    {
        try
        {
            SimpleDateFormat simpleDateFormat = JsonMapper.getDateFormat();
            // Each key missing from the JSON resets its field to its default, so reusing an
            // instance keeps no stale values.
            if(json.has("isStarted"))
            {
                this.isStarted = json.getBoolean("isStarted");
            }
            else
            {
                this.isStarted = false;
            }
            if(json.has("dateStart"))
            {
                this.dateStart = simpleDateFormat.parse(json.getString("dateStart"));
            }
            else
            {
                this.dateStart = null;
            }
            if(json.has("geoLatest"))
            {
                this.geoLatest = new MDMGeo(json.getJSONObject("geoLatest"));
            }
            else
            {
                this.geoLatest = null;
            }
            if(json.has("geoHistory"))
            {
                JSONArray jsonHistory = json.getJSONArray("geoHistory");
                List<MDMGeo> geoHistory = new ArrayList<>();
                for(int i = 0; i < jsonHistory.length(); i++)
                {
                    JSONObject jsonGeo = jsonHistory.getJSONObject(i);
                    geoHistory.add(new MDMGeo(jsonGeo));
                }
                this.geoHistory = geoHistory.toArray(new MDMGeo[] {});
            }
            else
            {
                this.geoHistory = new MDMGeo[] {};
            }
            // Read as text and parsed by Gson; getString turns the nested object written by toJson
            // back into its JSON text. The key is required, and when it is absent the exception is
            // caught only after all other fields are set.
            this.locationOptIn =
                    JsonMapper.getGson().fromJson(json.getString("locationOptIn"), MDMOptIn.class);
        }
        catch(Throwable e)
        {
            Logger.log(e, "mdm-geobehavior", Log.INFO);
        }
    }

    public Date getDateStart()
    {
        return dateStart;
    }

    public MDMGeo[] getGeoHistory()
    {
        return geoHistory;
    }

    public MDMGeo getGeoLatest()
    {
        return geoLatest;
    }

    public MDMOptIn getLocationOptIn()
    {
        return locationOptIn;
    }

    public Boolean getStarted()
    {
        return isStarted;
    }

    public void setDateStart(Date dateStart)
    {
        this.dateStart = dateStart;
    }

    public void setGeoHistory(MDMGeo[] geoHistory)
    {
        this.geoHistory = geoHistory;
    }

    public void setGeoLatest(MDMGeo geoLatest)
    {
        this.geoLatest = geoLatest;
    }

    public void setLocationOptIn(MDMOptIn locationOptIn)
    {
        this.locationOptIn = locationOptIn;
    }

    public void setStarted(Boolean started)
    {
        isStarted = started;
    }

    @Override
    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();
        try
        {
            SimpleDateFormat simpleDateFormat = JsonMapper.getDateFormat();
            json.put("isStarted", this.isStarted);
            if(dateStart != null)
            {
                json.put("dateStart", simpleDateFormat.format(dateStart));
            }
            if(geoLatest != null)
            {
                json.put("geoLatest", geoLatest.toJson());
            }
            JSONArray geoHistoryArray = new JSONArray();
            for(MDMGeo g : this.geoHistory)
            {
                geoHistoryArray.put(g.toJson());
            }
            json.put("geoHistory", geoHistoryArray);
            json.put("locationOptIn", new JSONObject(JsonMapper.getGson()
                                                               .toJson(locationOptIn)));
        }
        catch(Throwable e)
        {
            Logger.log(e, "mdm-geobehavior", Log.INFO);
        }
        return json;
    }
}
