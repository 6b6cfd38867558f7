/*
 * Resolves the device's country, state and city and reports them to a LocationDiscoverListener.
 * The constructor builds a GoogleApiClient for the fused location API, and getLocation only starts
 * the connection; the lookup then continues in the connection callbacks. On connect it takes the
 * fused last location and falls back to the newer last-known GPS or network fix. On connection
 * failure it goes straight to that fallback. A fix found either way goes to LocationAddress for
 * reverse geocoding, and GeoCoderHandler receives the reply, disconnects the client and delivers
 * the address; when no fix exists, onLocationFail is called instead.
 */
package com.lge.advertisementwidget.core.gcm.location;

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
import com.lge.advertisementwidget.util.location.DeviceLocation;

/**
 * This class is used to discover the location of the device.
 * It uses GeoCoder class in order to achieve that.
 */
public class AppLocationService extends Service implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static String TAG = "<<AppLocationService>>";

    private final LocationDiscoverListener mListener;
    private GoogleApiClient mGoogleApiClient;
    private Location mLastLocation;

    private final Context mContext;

    /**
     * Builds the client but does not connect it, so nothing is looked up until getLocation is
     * called.
     */
    public AppLocationService(Context context, LocationDiscoverListener listener) {
        mContext = context;
        mListener = listener;
        buildGoogleApiClient(context);
    }

    protected synchronized void buildGoogleApiClient(Context context) {
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Returns at once; onConnected or onConnectionFailed carries the lookup on once the connection
     * settles.
     */
    public void getLocation() {
        mGoogleApiClient.connect();
    }

    @SuppressWarnings("MissingPermission")
	@Override
    public void onConnected(Bundle connectionHint) {
        Log.d(TAG, "==>onConnected");

        try {
            // getLastLocation returns null when the fused provider has no cached fix, which sends
            // control to the LocationManager fallback below.
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(
                    mGoogleApiClient);
            if (mLastLocation != null) {
                Log.d(TAG, "==> mLastLocation is OK");
                // The no-argument Handler binds to the looper of the thread running this callback,
                // so the geocoding reply is handled on that thread.
                LocationAddress.getAddressFromLocation(mLastLocation.getLatitude(),
                        mLastLocation.getLongitude(),
                        mContext, new GeoCoderHandler());
            } else {
                Log.d(TAG, "==> mLastLocation is NULL");
                mLastLocation = getBestLocation();
                if (mLastLocation == null) {
                    Log.d(TAG, "==> mLastLocation still NULL");
                    mListener.onLocationFail();
                } else {
                    Log.d(TAG, "==> mLastLocation is OK");
                    LocationAddress.getAddressFromLocation(mLastLocation.getLatitude(),
                            mLastLocation.getLongitude(),
                            mContext, new GeoCoderHandler());
                }

            }
        } catch (SecurityException e) {
            // A SecurityException arises when location permission is not granted, and it is
            // reported as a plain failure.
            e.printStackTrace();
            mListener.onLocationFail();
        }


    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "==> onConnectionFailed");
        // Without the fused API, the only source left is the platform LocationManager's cached
        // fixes.
        mLastLocation = getBestLocation();
        if (mLastLocation == null) {
            Log.d(TAG, "==> mLastLocation is NULL!");
            mListener.onLocationFail();
        } else {
            Log.d(TAG, "==> mLastLocation is OK: " + mLastLocation.toString());
            LocationAddress.getAddressFromLocation(mLastLocation.getLatitude(),
                    mLastLocation.getLongitude(),
                    mContext, new GeoCoderHandler());
        }
    }

    /**
     * Returns the newer of the last-known GPS and network fixes by timestamp, or null only when
     * both are missing. For example, a GPS time of 1000 and a network time of 2000 give the
     * network fix; on equal times the network fix also wins, because the comparison is strict.
     */
    private Location getBestLocation() {
        Location gpsLocation = getLocationByProvider(LocationManager.GPS_PROVIDER);
        Location networkLocation = getLocationByProvider(LocationManager.NETWORK_PROVIDER);

        if (gpsLocation == null) {
            Log.d(TAG, "No GPS Location available.");
            return (networkLocation);
        }

        if (networkLocation == null) {
            Log.d(TAG, "No Network Location available");
            return (gpsLocation);
        }
        // if both are available return the most recent
        if (gpsLocation.getTime() > networkLocation.getTime()) {
            Log.d(TAG, "gpsLocation better networkLocation");
            return gpsLocation;
        } else {
            Log.d(TAG, "networkLocation better gpsLocation");
            return networkLocation;
        }
    }

    /**
     * Returns null when the provider is disabled or has no cached fix, or when the call throws
     * because the provider is unknown or permission is missing.
     */
    private Location getLocationByProvider(String provider) {
        Location location = null;
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        try {
            if (locationManager.isProviderEnabled(provider)) {
                location = locationManager.getLastKnownLocation(provider);
            }
        } catch (IllegalArgumentException | SecurityException e) {
            Log.d(TAG, "Cannot access Provider " + provider);
            e.printStackTrace();
        }
        return location;
    }

    private class GeoCoderHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            // The client is disconnected once an address reply arrives, since the fix has already
            // been taken.
            mGoogleApiClient.disconnect();
            Bundle bundle = message.getData();
            // Bundle.getString with a default turns missing or null values into empty strings, so
            // DeviceLocation never receives null fields.
            DeviceLocation deviceLocation = new DeviceLocation(
                    bundle.getString(LocationAddress.KEY_COUNTRY, ""),
                    bundle.getString(LocationAddress.KEY_STATE, ""),
                    bundle.getString(LocationAddress.KEY_CITY, ""));
            mListener.onLocationDiscover(deviceLocation);
        }
    }

    /**
     * onLocationDiscover can carry empty fields when geocoding found nothing; onLocationFail is
     * used only when no coordinates were obtained.
     */
    public interface LocationDiscoverListener {
        void onLocationDiscover(DeviceLocation location);
        void onLocationFail();
    }
}
