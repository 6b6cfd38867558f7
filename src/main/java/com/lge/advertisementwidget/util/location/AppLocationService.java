/*
 * Finds the device's last known position and reports it as country, state and city. getLocation
 * connects a Google API client; once connected it asks the fused provider for the last location,
 * falling back to the newer of the GPS and network providers' last fixes, and if the connection
 * fails it uses that fallback directly. A found position is reverse-geocoded on a worker thread by
 * LocationAddress, whose reply reaches GeoCoderHandler, which disconnects the client and passes
 * the result to the listener. When no position is found, onLocationFail is called instead.
 */
package com.lge.advertisementwidget.util.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

/**
 *
 * This class implements the logic to obtain the user location by using the Google APIs or the phone location services.
 *
 */
public class AppLocationService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static String TAG = "<<AppLocationService>>";
    private final Context mContext;
    private final LocationDiscoverListener mListener;
    private GoogleApiClient mGoogleApiClient;
    private Location mLastLocation;


    public interface LocationDiscoverListener {
        void onLocationDiscover(DeviceLocation deviceLocation);
        void onLocationFail();
    }

    /**
     * The client is built once here, and every getLocation call reconnects the same client.
     */
    public AppLocationService(Context context, LocationDiscoverListener listener) {
        mContext = context;
        mListener = listener;
        buildGoogleApiClient(mContext);
    }

    /**
     * Builds a GoogleApiClient. Uses the {@code #addApi} method to request the
     * LocationServices API.
     */
    protected synchronized void buildGoogleApiClient(Context context) {
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }


    public void getLocation() {
        mGoogleApiClient.connect();
    }


    /* --- Interface --- */
    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "==>onConnected");
        try {
            // Returns null when no fix is cached, which triggers the fallback below; a
            // SecurityException from missing location permission is caught at the end and reported
            // as failure.
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

            if (mLastLocation != null) {
                Log.d(TAG, "==> mLastLocation is OK");
                // A Handler created with no arguments binds to the looper of the thread that
                // creates it, so the geocoder's reply is handled on that thread.
                LocationAddress.getAddressFromLocation(mLastLocation.getLatitude(), mLastLocation.getLongitude(),
                        mContext, new GeoCoderHandler());
            }
            else {
                Log.d(TAG, "==> mLastLocation is NULL");

                // The fused provider gave nothing, so the platform providers' own last fixes are
                // tried.
                mLastLocation = getBestLocation();

                if (mLastLocation == null) {
                    Log.d(TAG, "==> mLastLocation still NULL");
                    mListener.onLocationFail();
                }
                else {
                    Log.d(TAG, "==> mLastLocation is OK");
                    LocationAddress.getAddressFromLocation(mLastLocation.getLatitude(), mLastLocation.getLongitude(),
                            mContext, new GeoCoderHandler());
                }
            }
        }
        catch (SecurityException e) {
            e.printStackTrace();
            mListener.onLocationFail();
        }
    }


    /**
     * Suspension is ignored, so a lookup interrupted here ends with no callback to the listener.
     */
    @Override
    public void onConnectionSuspended(int cause) {
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so nothing can bind to this service.
        return null;
    }


    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "==> onConnectionFailed");

        // Without a Play services connection only the platform providers are consulted.
        mLastLocation = getBestLocation();

        if (mLastLocation == null) {
            Log.d(TAG, "==> mLastLocation is NULL!");
            mListener.onLocationFail();
        }
        else {
            Log.d(TAG, "==> mLastLocation is OK: " + mLastLocation.toString());
            LocationAddress.getAddressFromLocation(mLastLocation.getLatitude(), mLastLocation.getLongitude(),
                    mContext, new GeoCoderHandler());
        }
    }



    /* --- Utils --- */
    private Location getBestLocation() {
        // Chooses the fix with the later timestamp. For example, a GPS fix at time 1000 and a
        // network fix at 2000 give 1000 > 2000 false, so the network fix wins; equal times also
        // pick the network fix. Returns null only when both providers return null.
        Location gpslocation = getLocationByProvider(LocationManager.GPS_PROVIDER);
        Location networkLocation =
                getLocationByProvider(LocationManager.NETWORK_PROVIDER);
        // if we have only one location available, the choice is easy
        if (gpslocation == null) {
            Log.d(TAG, "No GPS Location available.");
            return networkLocation;
        }
        if (networkLocation == null) {
            Log.d(TAG, "No Network Location available");
            return gpslocation;
        }
        if (gpslocation.getTime() > networkLocation.getTime()) {
            Log.d(TAG, "gpsLocation better networkLocation");
            return gpslocation;
        } else {
            Log.d(TAG, "networkLocation better gpsLocation");
            return networkLocation;
        }
    }


    /**
     * Returns null when the provider is disabled or has no last fix, or when the call throws
     * IllegalArgumentException or SecurityException, which are logged here.
     */
    private Location getLocationByProvider(String provider) {
        Location location = null;
        LocationManager locationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);

        try {
            if (locationManager.isProviderEnabled(provider)) {
                location = locationManager.getLastKnownLocation(provider);
            }
        }
        catch (IllegalArgumentException | SecurityException e) {
            Log.d(TAG, "Cannot access Provider " + provider);
            e.printStackTrace();
        }

        return location;
    }

    private class GeoCoderHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            // Ends this lookup's connection; a later getLocation connects again.
            mGoogleApiClient.disconnect();

            Bundle bundle = message.getData();
            // Bundle.getString returns the default when a key is absent or holds null, so fields
            // the geocoder could not fill arrive as "" rather than null.
            DeviceLocation deviceLocation = new DeviceLocation(bundle.getString(LocationAddress.KEY_COUNTRY, ""),
                    bundle.getString(LocationAddress.KEY_STATE, ""), bundle.getString(LocationAddress.KEY_CITY, ""));

            mListener.onLocationDiscover(deviceLocation);
        }
    }
}
