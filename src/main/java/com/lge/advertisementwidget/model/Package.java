/*
 * Holds one package: its id, revision, release and end dates as strings, period and all-time
 * values, and the list of its slides, plus flags for acknowledgement, download, validity and
 * retroactivity. Equality goes by id alone, and getHashKey combines id and revision into a string
 * key.
 */
package com.lge.advertisementwidget.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Representation of a unique package belonging to Posca service
 *
 */

public class Package {

    private long mId;
    private long mPeriod;
    private List<Slide> mSlides;
    private String mReleaseDate;
    private String mEndDate;
    private String mPackageName;
    private int mRev;
    private long mAllTime;

    private boolean mReceivedAck;
    /**
     * Set to false explicitly, though the other flags get the same default from the language.
     */
    private boolean mDownloaded = false;
    private boolean mValid;
    private boolean mIsRetroactive;

    public Package() {
    }

    /**
     * Unlike the no-argument constructor, which leaves the period at 0, this one sets it to 10.
     */
    public Package(int id, List<Slide> slides) {
        this();
        this.mId = id;
        this.mSlides = slides;
        this.mPeriod = 10;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public List<Slide> getSlides() {
        return mSlides;
    }

    public void setSlides(List<Slide> slideList) {
        this.mSlides = slideList;
    }

    /**
     * Creates the list on first use, so a package built with the no-argument constructor can
     * receive slides without calling setSlides first.
     */
    public void addSlide(Slide slide) {
        if (mSlides == null) {
            mSlides = new ArrayList<>();
        }

        mSlides.add(slide);
    }

    public long getPeriod() {
        return mPeriod;
    }

    /**
     * Takes an int and widens it to the long field, and setAllTime does the same.
     */
    public void setPeriod(int updateInterval) {
        this.mPeriod = updateInterval;
    }

    public int getRev() {
        return mRev;
    }

    public void setRev(int rev) {
        this.mRev = rev;
    }

    public String getReleaseDate() {
        return mReleaseDate;
    }

    public void setReleaseDate(String releaseDate) {
        this.mReleaseDate = releaseDate;
    }

    public String getEndDate() {
        return mEndDate;
    }

    public void setEndDate(String endDate) {
        this.mEndDate = endDate;
    }

    public long getAllTime() {
        return mAllTime;
    }

    public void setAllTime(int allTime) {
        this.mAllTime = allTime;
    }

    public void setDownloaded(boolean value) {
        mDownloaded = value;
    }

    public boolean isDownloaded() {
        return mDownloaded;
    }

    /**
     * Compares ids only, so two packages with the same id but different revisions or slides count
     * as equal.
     */
    @Override
    public boolean equals(Object otherPackage) {
        boolean result = false;

        if (otherPackage instanceof Package) {
            Package pack = (Package)otherPackage;
            if (pack.mId == this.mId) {
                result = true;
            }
        }

        return result;
    }

    public void setValid(boolean valid) {
        mValid = valid;
    }

    public boolean isValid() {
        return mValid;
    }

    public boolean isReceivedAck() {
        return mReceivedAck;
    }

    public void setReceivedAck(boolean mReceivedAck) {
        this.mReceivedAck = mReceivedAck;
    }

    /**
     * For id 12 and revision 3 the key is package_hash-12-3, so a new revision of the same package
     * gets a distinct key.
     */
    public String getHashKey() {
        return "package_hash-" + getId() + "-" + getRev();
    }

    public boolean isRetroactive() {
        return mIsRetroactive;
    }

    public void setRetroactive(boolean isRetroactive) {
        this.mIsRetroactive = isRetroactive;
    }

    public String getPackageName() {
        return mPackageName != null ? mPackageName : "";
    }

    public void setPackageName(String name) {
        this.mPackageName = name;
    }
}
