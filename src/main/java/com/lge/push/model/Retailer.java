package com.lge.push.model;

/**
 * A retailer row of the push database.
 */
public class Retailer {
    /**
     * Both fields are final, so a retailer never changes after construction.
     */
    private final int mId;
    private final String mName;

    public Retailer(int id, String name) {
        this.mId = id;
        this.mName = name;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }
}
