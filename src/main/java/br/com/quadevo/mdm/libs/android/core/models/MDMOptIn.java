package br.com.quadevo.mdm.libs.android.core.models;

import java.io.Serializable;
import java.util.Date;

/**
 * A user's opt-in decision for a feature and when it was made; converted with JsonMapper's Gson.
 */
public class MDMOptIn implements Serializable {

    private Boolean optIn;
    private Date dateTime;

    /**
     * Both fields stay null, and Gson leaves null fields out of the JSON.
     */
    public MDMOptIn() {
    }

    public MDMOptIn(Boolean optIn, Date dateTime) {
        this.optIn = optIn;
        this.dateTime = dateTime;
    }
}
