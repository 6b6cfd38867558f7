package br.com.quadevo.mdm.libs.android.core.json;

import org.json.JSONObject;

/**
 * A model that writes itself to JSON and reads itself back from the same keys.
 */
public interface JsonSerializable {

    JSONObject toJson();

    /**
     * Fills this instance in place. MDMApp calls it from its JSON constructor.
     */
    void fromJson(JSONObject json);
}
