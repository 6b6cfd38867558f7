/*
 * Maps the integer layout codes 1 to 4 to slide templates, with ERROR as the fallback, and toInt
 * and fromInt convert in each direction.
 */
package com.lge.advertisementwidget.enums;

/**
 * Identify the slide template that must be applied to the
 * widget
 *
 */
public enum SlideType {
    ONE_IMAGE(1), TWO_IMAGES(2), THREE_IMAGES(3), FOUR_IMAGES(4), ERROR(-1);

    private final int mSlideType;

    SlideType(int slideType) {
        mSlideType = slideType;
    }


    public int toInt() {
        return mSlideType;
    }

    public static SlideType fromInt(int slideType) {
        // Any code outside 1 to 4, such as 0 or 7, falls through the switch and returns ERROR,
        // whose own code is -1.
        SlideType result = ERROR;
        switch (slideType) {
            case 1:
                result = ONE_IMAGE;
                break;
            case 2:
                result = TWO_IMAGES;
                break;
            case 3:
                result = THREE_IMAGES;
                break;
            case 4:
                result = FOUR_IMAGES;
                break;
        }

        return result;
    }
}
