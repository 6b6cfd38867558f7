/*
 * Holds one link between a package and a slide, with the slide's position within that package.
 */
package com.lge.advertisementwidget.model;

/**
 * Representation of relationship between package_has_slide
 *
 */
public class PackageHasSlide {
    private long mPackageId;
    private long mSlideId;
    private int mPosition;

    public long getPackageId() {
        return mPackageId;
    }

    public void setPackageId(long packageId) {
        this.mPackageId = packageId;
    }

    public long getSlideId() {
        return mSlideId;
    }

    public void setSlideId(long slideId) {
        this.mSlideId = slideId;
    }

    /**
     * Stores the position as an int but returns it widened to long.
     */
    public long getPosition() {
        return mPosition;
    }

    public void setPosition(int position) {
        this.mPosition = position;
    }
}
