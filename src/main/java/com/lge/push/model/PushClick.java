/*
 * Holds one push-message click: its row id, the message id, the clicked address and whether it has
 * been reported.
 */
package com.lge.push.model;

/**
 * A click on a push message, kept until it is reported to the server.
 */
public class PushClick {
    private long mId;
    private long mMsgID;
    private String mUrl;
    private boolean mHasSent;

    public PushClick(long id, long msgID, String url) {
        this.mId = id;
        this.mMsgID = msgID;
        this.mUrl = url;
    }

    /**
     * Leaves the id at 0 until setId assigns one; mHasSent starts false in both constructors.
     */
    public PushClick(long msgID, String url) {
        this.mMsgID = msgID;
        this.mUrl = url;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public long getMsgID() {
        return mMsgID;
    }

    public String getUrl() {
        return mUrl;
    }

    public boolean isHasSent() {
        return mHasSent;
    }

    public void setHasSent(boolean hasSent) {
        this.mHasSent = hasSent;
    }
}
