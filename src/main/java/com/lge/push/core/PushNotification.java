/*
 * Builds and posts the system notifications for pushed messages. show chooses among three
 * builders: a lone message whose URL is a video opens VideoPopupService, any other lone message
 * opens the configured activity, and several messages become one inbox-style group summary. Every
 * notification uses the same ID, so each post replaces the previous one. The icon, accent color
 * and target activity can be changed through setters before show is called, and a message with an
 * image path gets a big-picture style decoded from that file.
 */
package com.lge.push.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.lge.push.R;
import com.lge.push.activities.PushActivity;
import com.lge.push.application.PusherApplication;
import com.lge.push.model.Message;
import com.lge.push.service.VideoPopupService;
import com.lge.push.util.VideoUtil;

@SuppressLint("InlinedApi")
public class PushNotification extends Notification {

    private static final String GROUP_KEY = "PROMOTION_NOTIFICATIONS";
    /**
     * Shared by every notification posted here, so at most one of them is visible at a time.
     */
    private static final int NOTIFICATION_ID = 1001;
    /**
     * -1 means no color was set, and the builder's default is kept.
     */
    private int mColorId;
    private Class<? extends Activity> activity;
    private int iconId;

    /**
     * Maps to the NotificationCompat visibility levels; only PUBLIC is used in this class.
     */
    public enum NotificationType {
        PUBLIC(NotificationCompat.VISIBILITY_PUBLIC),
        PRIVATE(NotificationCompat.VISIBILITY_PRIVATE),
        SECRET(NotificationCompat.VISIBILITY_SECRET);

        private final int mValue;

        NotificationType(int newValue) {
            mValue = newValue;
        }

        public int getValue() {
            return mValue;
        }
    }

    private Context mContext;

    public PushNotification() {
        mColorId = -1;
        mContext = PusherApplication.getInstance().getApplicationContext();
        // Lollipop and later get ic_notification, earlier versions get lg_icon, and the target
        // activity defaults to PushActivity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            iconId = R.drawable.ic_notification;
        else
            iconId = R.drawable.lg_icon;
        activity = PushActivity.class;
    }

    public void setNotificationColor(int colorId) {
        mColorId = colorId;
    }

    public void setMessageActivity(Class<? extends Activity> messageActivity) {
        activity = messageActivity;
    }

    public Class<? extends Activity> getMessageActivity() {
        return activity;
    }

    public void setIconNotification(int id) {
        iconId = id;
    }

    public void show(final Message... messages) {
        final NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (messages.length == 1) {
            String pushUrl = messages[0].getUrl();

            // For a short URL, the listener posts a second notification, built from the resolved
            // long URL, once that URL is known. It replaces the immediate notification posted
            // below because both use the same ID.
            if (VideoUtil.isShortUrl(pushUrl)) {
                VideoUtil.discoveryLongUrl(pushUrl, new VideoUtil.DiscoveryListener() {
                    @Override
                    public void onUrlDiscovery(String url) {
                        if (VideoUtil.isVideoUrl(url)) {
                            Notification notification = buildVideoNotification(messages[0], url);
                            manager.notify(NOTIFICATION_ID, notification);
                        } else {
                            Notification notification = buildSingleNotification(messages[0]);
                            manager.notify(NOTIFICATION_ID, notification);
                        }
                    }
                });
            }

            if (VideoUtil.isVideoUrl(pushUrl)) {
                // No resolved URL is passed, so no short_url extra is added.
                Notification notification = buildVideoNotification(messages[0], null);
                manager.notify(NOTIFICATION_ID, notification);
            } else {
                Notification notification = buildSingleNotification(messages[0]);
                manager.notify(NOTIFICATION_ID, notification);
            }

        } else {
            Notification notification = buildSummaryNotification(messages);

            manager.notify(NOTIFICATION_ID, notification);
        }
    }

    private Notification buildVideoNotification(Message message, String url) {
        Intent notificationIntent = new Intent(mContext, VideoPopupService.class);
        notificationIntent.putExtra("MESSAGE_ID", message.getId());
        notificationIntent.putExtra("clear_notification", true);
        // video_url always carries the message's own URL; a resolved long URL, when one is passed,
        // travels separately under the short_url key.
        notificationIntent.putExtra("video_url", message.getUrl());
        notificationIntent.addFlags(PendingIntent.FLAG_UPDATE_CURRENT);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (url != null)
            notificationIntent.putExtra("short_url", url);

        return buildNotification(notificationIntent, message, true);
    }

    private Notification buildSingleNotification(Message message) {
        Intent notificationIntent = new Intent(mContext, activity);
        notificationIntent.putExtra("NOTIFY", true);
        notificationIntent.putExtra("MESSAGE_ID", message.getId());

        return buildNotification(notificationIntent, message, false);
    }

    private Notification buildNotification(Intent notificationIntent, Message message, boolean service) {
        PendingIntent contentIntent;
        // All notifications here use request code 0 with FLAG_UPDATE_CURRENT. PendingIntents are
        // matched without comparing extras, so a later message to the same component reuses the
        // PendingIntent and overwrites its MESSAGE_ID.
        if(service)
            contentIntent = PendingIntent.getService(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        else
            contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(mContext)
                        .setVisibility(NotificationType.PUBLIC.getValue())
                        .setContentText(message.getDescription())
                        .setContentTitle(message.getTitle())
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true)
                        .setSmallIcon(iconId);

        if (mColorId != -1) {
            builder.setColor(ContextCompat.getColor(mContext, mColorId));
        }

        // A non-empty image path switches to a big picture sized to about 500 by 500; if decoding
        // fails, bigPicture receives null.
        if (!message.getImagePath().equals("")) {
            builder.setStyle(new NotificationCompat.BigPictureStyle()
                    .setBigContentTitle(message.getTitle())
                    .setSummaryText(message.getDescription())
                    .bigPicture(decodeSampledBitmapFromFile(message.getImagePath(), 500, 500)));
        }

        return builder.build();
    }

    private Notification buildSummaryNotification(Message[] messages) {
        Intent notificationIntent = new Intent(mContext, activity);
        notificationIntent.putExtra("NOTIFY", true);
        // Only the first message's ID is passed, so tapping the summary opens that one.
        notificationIntent.putExtra("MESSAGE_ID", messages[0].getId());

        // FLAG_UPDATE_CURRENT gives an existing matching PendingIntent this MESSAGE_ID.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        //noinspection deprecation
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        // Each message adds one inbox line with its title; for three messages the heading reads "3
        // " followed by the new_messages string.
        for (Message message : messages) {
            inboxStyle.addLine(message.getTitle());
        }
        inboxStyle.setBigContentTitle(messages.length + " " + mContext.getString(R.string.new_messages));

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(mContext)
                        .setContentTitle(messages.length + " " + mContext.getString(R.string.new_messages))
                        .setVisibility(NotificationType.PUBLIC.getValue())
                        .setContentIntent(contentIntent)
                        .setGroupSummary(true)
                        .setStyle(inboxStyle)
                        .setSmallIcon(iconId)
                        .setGroup(GROUP_KEY)
                        .setAutoCancel(true);

        if (mColorId != -1) {
            builder.setColor(ContextCompat.getColor(mContext, mColorId));
        }

        return builder.build();
    }

    private Bitmap decodeSampledBitmapFromFile(String imagePath, int reqWidth, int reqHeigth) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image size, without allocating pixels. The sample size is
        // computed from that size, and the second pass decodes the reduced image.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        options.inSampleSize = calculateInSampleSize(options, reqHeigth, reqWidth);
        options.inJustDecodeBounds = false;
        Bitmap prebitmap;
        prebitmap = BitmapFactory.decodeFile(imagePath, options);
        // A missing or undecodable file gives no picture.
        if (prebitmap == null) {
            return null;
        }

        return Bitmap.createBitmap(prebitmap, 0, 0, prebitmap.getWidth(), prebitmap.getHeight());
    }

    /**
     * Doubles the sample size while both halved dimensions, divided by it, still exceed the
     * requested bounds, so the result is a power of two. Example: a 2000×1500 image with 500
     * bounds halves to 1000×750. Since 1000/1 and 750/1 both exceed 500, the size becomes 2. Then
     * 1000/2 is not above 500, so 2 is returned and the image decodes at 1000×750. An image
     * already within the bounds keeps 1.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeigth) {
        final int inHeight = options.outHeight;
        final int inWidth = options.outWidth;
        int inSampleSize = 1;

        if (inHeight > reqHeigth || inWidth > reqWidth) {
            final int halfHeight = inHeight / 2;
            final int halfWidth = inWidth / 2;
            while ((halfHeight / inSampleSize) > reqHeigth && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
