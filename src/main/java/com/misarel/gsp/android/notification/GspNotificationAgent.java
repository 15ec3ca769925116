package com.misarel.gsp.android.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

/**
 * Posts the game's local notifications. The app targets an SDK below 26, so no channel is needed.
 */
public class GspNotificationAgent {
    private static final GspNotificationAgent instance = new GspNotificationAgent();

    public static GspNotificationAgent getInstance() {
        return instance;
    }

    /**
     * Posts notification notiId with the app's icon and label; a tap removes it and opens the
     * app's launch activity.
     */
    public void generateNotification(Context context, String msg, String ticker, int notiId) {
        ApplicationInfo appInfo = context.getApplicationInfo();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent contentIntent = PendingIntent.getActivity(context, notiId, launch, 0);
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(appInfo.icon)
                .setContentTitle(context.getPackageManager().getApplicationLabel(appInfo))
                .setContentText(msg)
                .setTicker(ticker)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .build();
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(notiId, notification);
    }
}
