package com.lge.advertisementwidget.enums;

/**
 * Allows the app to recognize the type of a given message
 * received by the app
 *
 */

public enum MessageType {
    /**
     * toString yields the lowercase message tag, such as "package_ack".
     */
    PACKAGE("package"), DELETE("delete"), PACKAGE_ACK("package_ack");

    private final String mMessageType;

    MessageType(String messageType) {
        this.mMessageType = messageType;
    }

    @Override
    public String toString() {
        return mMessageType;
    }
}
