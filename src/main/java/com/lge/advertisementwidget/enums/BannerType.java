package com.lge.advertisementwidget.enums;

/**
 * Identify the context of a banner
 * value stored in the Database
 *
 */
public enum BannerType {
    /**
     * These numbers are what gets stored, so reordering the constants is harmless but changing a
     * number is not.
     */
    APP(0),
    URL(1),
    VIDEO(2);

    private final int value;

    BannerType(int newValue) {
        value = newValue;
    }

    public int getValue() {
        return value;
    }

}
