package com.google.android.gms.gcm;

/**
 * Stand-in for play-services-gcm's Task (not served by Maven Central): the part of a scheduled
 * task that the app sets, carried out by GcmNetworkManager on the platform's JobScheduler.
 */
public abstract class Task {

    public static final int NETWORK_STATE_CONNECTED = 0;
    public static final int NETWORK_STATE_UNMETERED = 1;
    public static final int NETWORK_STATE_ANY = 2;

    final String mServiceName;
    final String mTag;
    final boolean mUpdateCurrent;
    final boolean mPersisted;
    final int mRequiredNetwork;

    Task(Builder builder) {
        mServiceName = builder.mServiceName;
        mTag = builder.mTag;
        mUpdateCurrent = builder.mUpdateCurrent;
        mPersisted = builder.mPersisted;
        mRequiredNetwork = builder.mRequiredNetwork;
    }

    public String getServiceName() {
        return mServiceName;
    }

    public String getTag() {
        return mTag;
    }

    public abstract static class Builder {
        String mServiceName;
        String mTag;
        boolean mUpdateCurrent;
        boolean mPersisted;
        int mRequiredNetwork = NETWORK_STATE_CONNECTED;

        public abstract Task build();
    }
}
