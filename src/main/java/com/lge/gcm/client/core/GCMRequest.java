/*
 * Posts this client's GCM ID, merged into a JSON payload built by the config, to an App Server,
 * and remembers the server's HTTP status per project number in the app's private
 * SharedPreferences. appServerRegister reads that stored status and, unless it is "200", starts a
 * background task that picks the HTTPS or plain post by URL scheme and stores the outcome when the
 * task ends. updateUserInformation runs the same post on the calling thread and returns the status
 * without storing it. Both post paths return the response code as a string, or an empty string
 * when no code was read.
 */
package com.lge.gcm.client.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMRequest {

    static final String TAG = "GCMRequest";
    /**
     * Used both to open the preferences file and to build the JSON payload.
     */
    private Context mContext;

    /**
     * Property used to store the latest response from the App Server
     */
    public static final String PROPERTY_USER_INFO = "USER_INFO";

    /**
     * Property used to store the GCM ID that will be send to the App Server
     */
    public static final String PROPERTY_GCM_ID = "GCM_ID";

    /**
     * App Server's HTTP status code 200 means 'request was successful'
     */
    public static final String STATUS_CODE_SUCCESSFUL = "200";

    /**
     * Status code stored when the App Server request fails
     */
    public static final String STATUS_CODE_ERROR = "400";

    /**
     * Constructor
     *
     * @param context A context
     */
    public GCMRequest(Context context) {
        mContext = context;
    }

    /**
     * Sends "Register" message to the App Server.
     * 200 is the expected response of HTTP request.
     *
     * @param gcmId A {@link String} containing the GCM Id
     */
    void appServerRegister(GCMConfig config, String gcmId) {
	String resMsg = getServerStatusMsg(config.getProjectNumber());
	// Any stored value other than "200" starts another attempt: "" when nothing was stored yet,
	// "400" after a failure, or for example "500".
	if (!resMsg.equals(STATUS_CODE_SUCCESSFUL)) {
	    runRegisterTask(config, gcmId);
	}
    }

    /**
     * Returns the previous STATUS_MSG received from the App Server.
     */
    public String getServerStatusMsg(String projectNumber) {
	SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
	// The key is the property name followed by the project number, so "USER_INFO" and project
	// "123" give "USER_INFO123", and each project keeps its own status; "" is returned when no key
	// exists.
	return prefs.getString(GCMRequest.PROPERTY_USER_INFO + projectNumber, "");
    }

    /**
     * Asynchronous 'HTTP Post' mechanism
     */
    private void runRegisterTask(final GCMConfig data, final String gcmId) {
	new AsyncTask<Void, Void, String>() {
	    String mUrlServer;

	    @Override
	    protected String doInBackground(Void... voids) {
		Log.d(TAG, ">> Registering in to APP Server");
		mUrlServer = data.getUrlServer();
		String resMsg;

		if (mUrlServer.startsWith("https")) {
		    resMsg = executeSafePost(data, gcmId, mUrlServer);
		} else {
		    resMsg = executeUnsafePost(data, gcmId, mUrlServer);
		}
		return resMsg;
	    }

	    @Override
	    protected void onPostExecute(String resMsg) {
		// An empty result means no response code was read, so "400" is recorded instead and the
		// next appServerRegister call retries.
		if (resMsg.isEmpty()) {
		    resMsg = STATUS_CODE_ERROR;
		}
		storeSenderMessage(resMsg, data.getProjectNumber());
		Log.d(TAG, "\t> APP Server[" + mUrlServer + "] response: " + resMsg);
	    }
	}.execute(null, null, null);
    }

    /**
     * Sends to any URL scheme with no timeouts set; a malformed URL stores "400" here and returns
     * it, unlike the other failures, which return "".
     */
    private String executeUnsafePost(GCMConfig data, String gcmId, String urlServer) {
	URL url = null;
	try {
	    url = new URL(urlServer);
	} catch (MalformedURLException e) {
	    e.printStackTrace();
	    String resMsg = STATUS_CODE_ERROR;
	    storeSenderMessage(resMsg, data.getProjectNumber());
	    return resMsg;
	}

	HttpURLConnection connection = null;
	OutputStreamWriter osw = null;
	InputStream inStream = null;
	String returnMessage = "";
	try {
	    connection = (HttpURLConnection) url.openConnection();
	    connection.setDoOutput(true);
	    connection.setRequestProperty("Content-Type", "application/json");
	    connection.setRequestProperty("Accept", "application/json");
	    connection.setRequestMethod("POST");

	    JSONObject jObj = data.getJsonPayLoad(mContext);
	    // accumulate adds the GCM ID; if the payload already holds a GCM_ID key, the two values
	    // become a JSON array rather than one replacing the other.
	    jObj.accumulate(PROPERTY_GCM_ID, gcmId);
	    String jsonStr = jObj.toString();

	    osw = new OutputStreamWriter(connection.getOutputStream());
	    osw.write(jsonStr);
	    osw.flush();

	    // The code is read before the body because for status 400 or above getInputStream throws,
	    // and the catch then still returns the code captured here.
	    returnMessage = String.valueOf(connection.getResponseCode());

	    inStream = connection.getInputStream();
	    // The response body is only logged; callers see the status code alone.
	    Log.d(TAG, "UnsafePost >> RESULT: " + inputStreamToString(inStream));
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    if (inStream != null) {
		try {
		    inStream.close();
		} catch (IOException e) {
		    e.printStackTrace();
		}
	    }
	    if (osw != null) {
		try {
		    osw.close();
		} catch (IOException e) {
		    e.printStackTrace();
		}
	    }
	    if (connection != null) {
		connection.disconnect();
	    }
	}
	return returnMessage;
    }

    /**
     * Here a malformed URL surfaces as an IOException and yields "" without storing anything.
     */
    private String executeSafePost(GCMConfig data, String gcmId, String urlServer) {
	HttpsURLConnection connection = null;
	String returnMessage = "";

	OutputStreamWriter osw = null;
	InputStream inStream = null;
	try {
	    // Only connection mode HTTPS uses the configured hostname verifier and socket factory; any
	    // other mode falls back to the plain post even for an https URL.
	    switch (data.getConnectionMode()) {
		default:
		    returnMessage = executeUnsafePost(data, gcmId, urlServer);
		    break;
		case GCMConfig.HTTPS:
		    URL url = new URL(urlServer);
		    connection = (HttpsURLConnection) url.openConnection();

		    connection.setDoOutput(true);
		    connection.setRequestProperty("Content-Type", "application/json");
		    connection.setRequestProperty("Accept", "application/json");
		    connection.setRequestMethod("POST");
		    // 10 s read and 15 s connect timeouts apply only on this path.
		    connection.setReadTimeout(10 * 1000);
		    connection.setConnectTimeout(15 * 1000);
		    connection.setDoInput(true);
		    connection.setDoOutput(true);

		    connection.setHostnameVerifier(data.getHostVerifier());
		    connection.setSSLSocketFactory(data.getSSLSocketFactory());

		    JSONObject jObj = data.getJsonPayLoad(mContext);
		    jObj.accumulate(PROPERTY_GCM_ID, gcmId);

		    osw = new OutputStreamWriter(connection.getOutputStream());
		    osw.write(jObj.toString());
		    osw.flush();

		    // As in the plain post, the code is captured before getInputStream, which can throw
		    // for error statuses.
		    returnMessage = String.valueOf(connection.getResponseCode());

		    inStream = connection.getInputStream();
		    Log.d(TAG, "SafePost >> RESULT: " + inputStreamToString(inStream));
		    break;
	    }
	} catch (JSONException e) {
	    e.printStackTrace();
	} catch (NullPointerException e) {
	    e.printStackTrace();
	} catch (IOException e) {
	    e.printStackTrace();
	} finally {
	    if (inStream != null) {
		try {
		    inStream.close();
		} catch (IOException e) {
		    e.printStackTrace();
		}
	    }
	    if (osw != null) {
		try {
		    osw.close();
		} catch (IOException e) {
		    e.printStackTrace();
		}
	    }
	    if (connection != null) {
		connection.disconnect();
	    }
	}
	return returnMessage;
    }

    /**
     * Executes a synchronous HTTP request
     *
     * @param data  A {@link GCMConfig}
     * @param gcmId A GCM ID String
     * @return A String with the subscription result
     */
    public String updateUserInformation(GCMConfig data, String gcmId) {
	Log.d(TAG, "> updateUserInformation");
	// The request runs on the caller's thread, and its result is not written to preferences, so
	// appServerRegister will not see it.
	String urlServer = data.getUrlServer();
	String resMsg;
	if (urlServer.startsWith("https")) {
	    resMsg = executeSafePost(data, gcmId, urlServer);
	} else {
	    resMsg = executeUnsafePost(data, gcmId, urlServer);
	}
	return resMsg;
    }

    private void storeSenderMessage(String message, String projectNumber) {
	SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = prefs.edit();
	editor.putString(PROPERTY_USER_INFO + projectNumber, message);
	// commit writes synchronously; it runs on the main thread from onPostExecute and on the worker
	// thread from the malformed-URL branch.
	editor.commit();
    }

    private String inputStreamToString(InputStream inStream) throws IOException {
	BufferedReader r = new BufferedReader(new InputStreamReader(inStream));
	String result = "";
	try {
	    // readLine drops line terminators, so a multi-line body comes back joined with no
	    // separators.
	    for (String line; (line = r.readLine()) != null; ) {
		result += line;
	    }
	} finally {
	    r.close();
	}
	return result;
    }
}
