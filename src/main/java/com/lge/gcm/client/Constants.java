/*
 * JSON keys for project number and server URL in stored configs.
 */
package com.lge.gcm.client;

public class Constants {
    public static final String PROJECT_NUMBER = "projectNumber";
    public static final String SERVER_URL = "serverUrl";
}
