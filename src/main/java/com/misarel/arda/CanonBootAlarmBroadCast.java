/*
 * After the device boots, re-registers repeating notification alarms from up to 20
 * SharedPreferences slots named CanonRepeatingNotiInfoSP1 to CanonRepeatingNotiInfoSP20. Each
 * filled slot's id, message, type, weekday and time become an intent for CanonAlarmBroadCast. The
 * next firing time is computed from the current clock, and the alarm repeats daily for type 1 or
 * weekly for type 4.
 */
package com.misarel.arda;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Calendar;

@SuppressLint("NewApi")
public class CanonBootAlarmBroadCast extends BroadcastReceiver {

    public CanonBootAlarmBroadCast() {
    }

    @Override public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            int noti_max_num = 20;
            // The slot number also serves as the PendingIntent request code, so each slot's alarm
            // is distinct and re-registering a slot replaces only that slot's alarm.
            for (int noti_num = 1; noti_num <= noti_max_num; noti_num++) {
                SharedPreferences notiInfoSettings = context.getSharedPreferences(
                        "CanonRepeatingNotiInfoSP" + noti_num,
                        Context.MODE_PRIVATE);
                //取出信息
                int notiId = notiInfoSettings.getInt("notiId", 0);
                String msg = notiInfoSettings.getString("msg", "no msg");
                int notiType = notiInfoSettings.getInt("notiType", 0);
                int notiWday = notiInfoSettings.getInt("notiWday", 0);
                int notiHour = notiInfoSettings.getInt("notiHour", 0);
                int notiMin = notiInfoSettings.getInt("notiMin", 0);
                // An id of 0, the default when a slot holds no data, marks an empty slot, which is
                // skipped.
                if (notiId != 0) {
                    Log.i("重新注册通知",
                            "++++++++++++:" +
                                    notiId +
                                    "-" +
                                    msg +
                                    "-" +
                                    notiType +
                                    "-" +
                                    notiHour +
                                    "-" +
                                    notiMin);

                    Calendar calendar = Calendar.getInstance();

                    Intent alarmIntent =
                            new Intent(context, CanonAlarmBroadCast.class);
                    alarmIntent.setAction("canonLocalNotification");
                    alarmIntent.putExtra("notiId", notiId);
                    alarmIntent.putExtra("msg", msg);
                    // CanonAlarmBroadCast reads only notiId and msg; the remaining extras are
                    // carried along unused by it.
                    alarmIntent.putExtra("notifiType", notiType);
                    alarmIntent.putExtra("notiWday", notiWday);
                    alarmIntent.putExtra("notiHour", notiHour);
                    alarmIntent.putExtra("notiMin", notiMin);
                    PendingIntent sender =
                            PendingIntent.getBroadcast(context, noti_num,
                                    alarmIntent, 0);

                    AlarmManager alarmMgr = (AlarmManager) context
                            .getSystemService(Context.ALARM_SERVICE);
                    long systemTime = System.currentTimeMillis();
                    long selectTime = 0;
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    int wday = calendar.get(Calendar.DAY_OF_WEEK);
                    // Uses Calendar.DAY_OF_WEEK numbering (Sunday 1 to Saturday 7) to count days
                    // forward to notiWday. For example, Tuesday (3) to Friday (6) gives (7 - (3 -
                    // 6)) % 7 = 3, and Friday (6) to Tuesday (3) gives (7 - 3) % 7 = 4.
                    int difDay = (7 - (wday - notiWday)) % 7;

                    // This places the chosen time on today's date, which may already be in the
                    // past; the branches below move it forward.
                    calendar.set(Calendar.HOUR_OF_DAY, notiHour);
                    calendar.set(Calendar.MINUTE, notiMin);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    selectTime = calendar.getTimeInMillis();

                    if (notiType == 1) { //每天 时间早于系统时间，闹钟在第二天开始
                        if (systemTime > selectTime) {
                            // For example, at 21:30 with notiHour 20 and notiMin 0, today's 20:00
                            // has passed, so the first alarm is tomorrow at 20:00.
                            calendar.add(Calendar.DAY_OF_MONTH, 1);
                            selectTime = calendar.getTimeInMillis();
                        }
                    }
                    if (notiType == 4) { //每周
                        // On another weekday the date moves forward by difDay, from 1 to 6 days,
                        // whatever the time. On the same weekday it moves a full week only if
                        // today's time has passed, and otherwise stays today.
                        if (wday != notiWday) {
                            calendar.add(Calendar.DAY_OF_MONTH, difDay);
                        } else {
                            if (systemTime > selectTime) {
                                calendar.add(Calendar.DAY_OF_MONTH, 7);
                            }
                        }
                        selectTime = calendar.getTimeInMillis();
                    }

                    // The alarm repeats daily for type 1 and weekly for type 4. Any other notiType
                    // sets no alarm.
                    if (notiType == 1) {
                        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP,
                                selectTime, AlarmManager.INTERVAL_DAY, sender);
                    }
                    if (notiType == 4) {
                        // INTERVAL_DAY * 7 is one week in milliseconds, 604800000.
                        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP,
                                selectTime, AlarmManager.INTERVAL_DAY * 7, sender);
                    }
                } //启动时注册通知
            } //所有通知循环
        }
    }
}
