/*
 * Receives the local-notification alarm broadcasts that CanonBootAlarmBroadCast schedules and
 * turns each into a system notification through GspNotificationAgent.
 */
package com.misarel.arda;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.misarel.gsp.android.notification.GspNotificationAgent;

@SuppressLint("NewApi")
public class CanonAlarmBroadCast extends BroadcastReceiver {

    public CanonAlarmBroadCast() {
    }

    @Override public void onReceive(Context context, Intent intent) {
        int notiId = intent.getIntExtra("notiId", -1);
        String msg = intent.getStringExtra("msg");
        String action = intent.getAction();
        // An intent without notiId gets the default of -1 and is ignored.
        if (notiId != -1 && !msg.isEmpty()) {
            if (action.equals("canonLocalNotification")) {
                Log.i("通知", "++++++++++++收到了广播:" + notiId + ":" + msg);
                // The ticker is the id as decimal text, so notiId 7 gives "7".
                String ticker = "" + notiId;

                GspNotificationAgent.getInstance()
                        .generateNotification(context, msg, ticker, notiId);
            }
        }
    }
}
