/*
 * Records one click as the ids of the banner, slide and package it relates to, plus a local id and
 * a flag marking whether it has been sent.
 */
package com.lge.advertisementwidget.model;

/**
 * Representation of a click on a given banner related with a slide and package
 *
 */

public class Click {
    private long mId;
    private long mBannerID;
    private long mSlideID;
    private long mPackageID;
    /**
     * Starts false under both constructors and changes only through setHasSent.
     */
    private boolean mHasSent;

    /**
     * Leaves the local id at 0 until setId assigns it.
     */
    public Click(long mBannerID, long mSlideID, long mPackageID) {
        this.mBannerID = mBannerID;
        this.mSlideID = mSlideID;
        this.mPackageID = mPackageID;
    }

    public Click() {
    }


    public long getBannerID() {
        return mBannerID;
    }

    public long getSlideID() {
        return mSlideID;
    }

    public long getPackageID() {
        return mPackageID;
    }

    public boolean hasSent() {
        return mHasSent;
    }

    public void setBannerID(long bannerID) {
        this.mBannerID = bannerID;
    }

    public void setSlideID(long slideID) {
        this.mSlideID = slideID;
    }

    public void setPackageID(long packageID) {
        this.mPackageID = packageID;
    }

    public void setHasSent(boolean mHasSent) {
        this.mHasSent = mHasSent;
    }

    public long getId() {
        return mId;
    }

    public void setId(long mId) {
        this.mId = mId;
    }
}
