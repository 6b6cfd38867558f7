package com.lge.advertisementwidget.util.location;

/**
 * The country, state and city found for the device; a field that could not be found is "".
 */
public class DeviceLocation {
    /**
     * Nothing here checks for null. GcmUpdate calls getCountry().isEmpty(), so a null country
     * would throw there.
     */
    private final String mCountry;
    private final String mState;
    private final String mCity;

    public DeviceLocation(String country, String state, String city) {
        mCountry = country;
        mState = state;
        mCity = city;
    }

    public String getCountry() {
        return mCountry;
    }

    public String getState() {
        return mState;
    }

    public String getCity() {
        return mCity;
    }
}
