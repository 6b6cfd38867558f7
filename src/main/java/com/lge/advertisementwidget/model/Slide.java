/*
 * Holds one slide: local, server and package ids, its banners, a layout id with the matching
 * SlideType template, a background value and color, and a name. setLayoutId keeps the layout id
 * and template in step, while equality goes by local id alone.
 */
package com.lge.advertisementwidget.model;

import com.lge.advertisementwidget.enums.SlideType;

import java.util.List;

/**
 * Representation of an unique slide belonging to a package of POSCA service
 *
 */

public class Slide {

    private long mId;
    private long mServerId;
    private long mPackageId;

    private List<Banner> mBannersGroup;

    private SlideType mSlideType;

    private long mLayoutId;
    private long mHasBackground;
    private String mBackgroundColor;
    private String mSlideName;

    public Slide() {
    }

    /**
     * Sets the template directly and leaves the layout id at 0, so getLayoutId does not reflect
     * slideType here.
     */
    public Slide(int id, List<Banner> bannersGroup, SlideType slideType) {
        this.mId = id;
        this.mBannersGroup = bannersGroup;
        setSlideType(slideType);
    }


    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public List<Banner> getBannersList() {
        return mBannersGroup;
    }

    public void setBannersGroup(List<Banner> bannersGroup) {
        this.mBannersGroup = bannersGroup;
    }

    public SlideType getSlideType() {
        return mSlideType;
    }

    public void setSlideType(SlideType slideType) {
        mSlideType = slideType;
    }

    public long getLayoutId() {
        return mLayoutId;
    }

    /**
     * Also derives the template: layout 2 yields TWO_IMAGES, while an unknown value such as 9
     * yields ERROR, which a later setSlideType call would override.
     */
    public void setLayoutId(int mLayoutId) {
        this.mLayoutId = mLayoutId;
        mSlideType = SlideType.fromInt(mLayoutId);
    }

    public long getHasBackground() {
        return mHasBackground;
    }

    /**
     * Stored as a number and widened to long on read.
     */
    public void setHasBackground(int mHasBackground) {
        this.mHasBackground = mHasBackground;
    }

    public String getBackgroundColor() {
        return mBackgroundColor;
    }

    public void setBackgroundColor(String mBackgroundColor) {
        this.mBackgroundColor = mBackgroundColor;
    }

    public long getServerId() {
        return mServerId;
    }

    public void setServerId(long mServerId) {
        this.mServerId = mServerId;
    }

    public long getPackageId() {
        return mPackageId;
    }

    public void setPackageId(long mPackageId) {
        this.mPackageId = mPackageId;
    }

    /**
     * Compares local ids only, so server id, banners and template play no part.
     */
    @Override
    public boolean equals(Object otherSlide) {
        boolean result = false;

        if (otherSlide instanceof Slide) {
            Slide slide = (Slide) otherSlide;
            if (slide.getId() == this.getId()) {
                result = true;
            }
        }

        return result;

    }

    @Override
    public String toString() {
        return "Id: " + getId();
    }

    /**
     * Returns an empty string when no name was set.
     */
    public String getSlideName() {
        return mSlideName != null ? mSlideName : "";
    }

    public void setSlideName(String slideName) {
        mSlideName = slideName;
    }
}
