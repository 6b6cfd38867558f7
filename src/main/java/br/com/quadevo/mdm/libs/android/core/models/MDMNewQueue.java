/*
 * Keeps a list of pending calls ordered by date together with the time of the last attempt, and
 * converts both to and from org.json using JsonMapper's date format. addData keeps the list sorted
 * on insert, while fromJson and setData take lists in whatever order they come. getData creates
 * the list on first use so callers never see null from it.
 */
package br.com.quadevo.mdm.libs.android.core.models;

import android.util.Log;

import br.com.quadevo.mdm.libs.android.core.JsonMapper;
import br.com.quadevo.mdm.libs.android.core.Logger;
import br.com.quadevo.mdm.libs.android.core.json.JsonSerializable;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MDMNewQueue implements Serializable, JsonSerializable {

    private static final long serialVersionUID = 2729809258913735931L;

    private List<MDMQueueData> data;
    private Date dateLastTry = null;

    /**
     * Add a call to the queue and sort the queue by date
     * @param obj The call
     */
    public void addData(MDMQueueData obj) {
        // The whole list is re-sorted after each insert, ascending by date; Collections.sort is
        // stable, so two calls with equal dates keep the order they were added in. An entry with a
        // null date makes compareTo throw NullPointerException.
        this.getData().add(obj);

        Collections.sort(this.getData(), new Comparator<MDMQueueData>() {
            @Override
            public int compare(MDMQueueData queue1, MDMQueueData queue2) {
                return queue1.getDate().compareTo(queue2.getDate());
            }
        });
    }

    public void fromJson(JSONObject json) {
        SimpleDateFormat dateformat = JsonMapper.getDateFormat();
        try {
            // A missing data key keeps the current list; a present one replaces it in file order
            // without re-sorting.
            if (json.has("data")) {
                JSONArray arr = json.getJSONArray("data");
                List<MDMQueueData> list = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    MDMQueueData mdmQueueData = new MDMQueueData(arr.getJSONObject(i));
                    list.add(mdmQueueData);
                }
                this.data = list;
            }

            // If parsing dateLastTry throws, the catch leaves the previous value in place while
            // data has already been replaced.
            if (json.has("dateLastTry")) {
                this.dateLastTry = dateformat.parse(json.getString("dateLastTry"));
            } else {
                this.dateLastTry = null;
            }
        } catch (Throwable e) {
            Logger.log(e, "mdm-core", Log.INFO);
        }
    }

    public List<MDMQueueData> getData() {
        if (this.data == null) {
            this.data = new ArrayList<>();
        }
        return this.data;
    }

    public Date getDateLastTry() {
        return this.dateLastTry;
    }

    /**
     * Set the data
     * @param data Data
     */
    public void setData(List<MDMQueueData> data) {
        this.data = data;
    }

    /**
     * Set the date
     * @param dateLastTry Date
     */
    public void setDateLastTry(Date dateLastTry) {
        this.dateLastTry = dateLastTry;
    }

    @Override
    public JSONObject toJson() {

        SimpleDateFormat dateFormat = JsonMapper.getDateFormat();

        JSONObject obj = new JSONObject();
        try {
            JSONArray arr = new JSONArray();
            for (MDMQueueData queue : this.getData()) {
                arr.put(queue.toJson());
            }
            obj.put("data", arr);

            if (this.dateLastTry != null) {
                obj.put("dateLastTry", dateFormat.format(this.dateLastTry));
            }
        } catch (Throwable e) {
            Logger.log(e, "mdm-core", Log.INFO);
        }
        return obj;
    }

    @Override
    public String toString() {
        // Reads the field directly, so it prints null when the list was never created.
        return "MDMQueue{" +
                "data=" + data +
                '}';
    }

}
