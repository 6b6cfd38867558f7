/*
 * Serializable, cloneable record of one push message, holding its text, link, image path,
 * timestamp, read flag and action. Every field has a setter, so instances are mutable. clone makes
 * a shallow copy, which is enough because each field is an int or an immutable String.
 */
package com.lge.push.model;

import java.io.Serializable;

public class Message implements Serializable, Cloneable {
    private int mId;
    private String mTitle, mDescription, mUrl, mImagePath, mTimestamp;
    /**
     * 1 means read; isReaded treats any other value, such as 0, 2 or -1, as unread.
     */
    private int mIsReaded;
    /**
     * The MESSAGE_ACTION the message arrived with, a MessageAction name.
     */
    private String mAction;

    /**
     * The action is not a constructor argument and stays null until setAction is called.
     */
    public Message(int id, String title, String description, String mUrl, String mImagePath, String mTimestamp, int is_readed) {
        this.mId = id;
        this.mTitle = title;
        this.mUrl = mUrl;
        this.mDescription = description;
        this.mTimestamp = mTimestamp;
        this.mImagePath = mImagePath;
        this.mIsReaded = is_readed;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String mDescription) {
        this.mDescription = mDescription;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String mUrl) {
        this.mUrl = mUrl;
    }

    public String getImagePath() {
        return mImagePath;
    }

    public void setImagePath(String mImagePath) {
        this.mImagePath = mImagePath;
    }

    public String getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(String mTimestamp) {
        this.mTimestamp = mTimestamp;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    @Override
    public String toString() {
        // Leaves out the read flag and the action.
        return "id: " + this.getId() + "; title: " + this.getTitle() + "; Desc: " + this.getDescription() + "; Url: " + this.getUrl() + "; Timestamp: " + this.getTimestamp() + "; ImagePath: " + this.getImagePath();
    }

    public boolean isReaded() {
        return mIsReaded == 1;
    }

    public void setIsReaded(int mIsReaded) {
        this.mIsReaded = mIsReaded;
    }

    public String getAction() {
        return mAction;
    }

    public void setAction(String action) {
        this.mAction = action;
    }

    /**
     * Counts as downloaded once a non-null, non-empty path is stored; only the string is checked,
     * not whether a file exists at that path.
     */
    public boolean isDownloaded() {
        return mImagePath != null && !mImagePath.equals("");
    }

    /**
     * Built from the id alone, so id 42 gives "message_hash-42" and two messages with the same id
     * share a key.
     */
    public String getHashKey() {
        return "message_hash-" + getId();
    }

    @Override
    public Message clone() {
        Message message = null;
        try {
            // Cannot throw here because the class implements Cloneable, so the method returns the
            // copy rather than null.
            message = (Message) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return message;
    }
}
