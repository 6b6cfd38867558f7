package com.lge.advertisementwidget.enums;

/**
 * These fields allow the app to recognize the type of a given message
 * received by the app
 */

public enum MessageFields {
    /**
     * toString returns the wire key, such as "rev" for REVISION, not the constant name.
     */
    ID("id"), REVISION("rev"), TYPE("type"), PACKAGES("packages"),
    RELEASE_DATE("release_date"), END_DATE("end_date"), RETROACTIVE_KEY("retroactive"),
    ADDRESS("address"), UPDATE_DEVICE_REMOTE_CONFIG("update_device_remote_config");

    private final String mMessageType;

    MessageFields(String messageType) {
        this.mMessageType = messageType;
    }

    @Override
    public String toString() {
        return mMessageType;
    }
}
