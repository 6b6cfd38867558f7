/*
 * Holds one advertisement as plain state: local and server ids, a full and a short URL, an image
 * as both a file path and a Bitmap, a display name and an int type code, all set through the
 * constructor or setters.
 */
package com.lge.advertisementwidget.model;

import android.graphics.Bitmap;

/**
 * Representation of a unique advertisement
 *
 */

public class Banner {

    private long mId;
    private long mServerId;
    private String mUrl;
    private String mShortUrl;
    private String mImagePath;
    private Bitmap mBitmap;
    private String mBannerName;
    private int mType;

    public Banner() {
    }

    /**
     * Leaves the server id, image path and name unset, so they stay 0 or null until their setters
     * run.
     */
    public Banner(int id, String url, String shortUrl, Bitmap image, int type) {
        this.mId = id;
        this.mUrl = url;
        this.mShortUrl = shortUrl;
        this.mBitmap = image;
        this.mType = type;
    }


    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public String getImagePath() {
        return mImagePath;
    }

    public void setImagePath(String mImagePath) {
        this.mImagePath = mImagePath;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setBitmap(Bitmap mBitmap) {
        this.mBitmap = mBitmap;
    }

    public long getServerId() {
        return mServerId;
    }

    public void setServerId(long mServerId) {
        this.mServerId = mServerId;
    }

    public String getBannerName() {
        // Returns an empty string instead of null when no name was set, so callers can use the
        // result directly.
        return mBannerName != null ? mBannerName : "";
    }

    public void setBannerName(String name) {
        this.mBannerName = name;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        this.mType = type;
    }

    public String getShortUrl() {
        return mShortUrl;
    }

    public void setShortUrl(String shortUrl) {
        this.mShortUrl = shortUrl;
    }
}
