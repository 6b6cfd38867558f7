/*
 * Serializable holder that pairs notification data with the notification id it is shown under and
 * a start index. The start index is the only field that changes after construction, through
 * setCurrentStartIndex.
 */
package br.com.quadevo.mdm.libs.android.notification.models;

import java.io.Serializable;

public class MDMCarousel implements Serializable {

    private MDMData mData;
    private int mCurrentStartIndex;
    private int mNotificationId;

    public MDMCarousel(MDMData data, int currentStartIndex, int notificationId) {
        mData = data;
        mCurrentStartIndex = currentStartIndex;
        mNotificationId = notificationId;
    }

    public int getCurrentStartIndex() {
        return mCurrentStartIndex;
    }

    public MDMData getData() {
        return mData;
    }

    public int getNotificationId() {
        return mNotificationId;
    }

    public void setCurrentStartIndex(int currentStartIndex) {
        mCurrentStartIndex = currentStartIndex;
    }
}
