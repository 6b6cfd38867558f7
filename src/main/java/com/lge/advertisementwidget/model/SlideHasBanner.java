/*
 * Holds one row of the slide_has_banner table; SlideHasBannerDAO fills it from a cursor and writes
 * it back, with the slide and banner pair as the row's primary key.
 */
package com.lge.advertisementwidget.model;

/**
 * Representation of relationship between slide_has_banner
 *
 */
public class SlideHasBanner {
    private long mSlideId;
    private long mBannerId;
    private int mPosition;

    public long getSlideId() {
        return mSlideId;
    }

    public void setSlideId(long slideId) {
        this.mSlideId = slideId;
    }

    public long getBannerId() {
        return mBannerId;
    }

    public void setBannerId(long bannerId) {
        this.mBannerId = bannerId;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int position) {
        this.mPosition = position;
    }
}
