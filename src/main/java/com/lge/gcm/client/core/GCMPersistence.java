/*
 * Mutable holder for a payload JSON object, a project number and a server URL, with one getter and
 * setter per field; nothing is validated or copied, so callers share the stored JSONObject.
 */
package com.lge.gcm.client.core;

import org.json.JSONObject;

public class GCMPersistence {
    private JSONObject mJsonPayload;
    private String mProjectNumber;
    private String mUrlServer;

    public JSONObject getJsonPayload() {
        return mJsonPayload;
    }

    public void setJsonPayload(JSONObject jsonPayload) {
        mJsonPayload = jsonPayload;
    }

    public String getUrlServer() {
        return mUrlServer;
    }

    public void setUrlServer(String urlServer) {
        mUrlServer = urlServer;
    }

    public String getProjectNumber() {
        return mProjectNumber;
    }

    public void setProjectNumber(String projectNumber) {
        mProjectNumber = projectNumber;
    }
}
