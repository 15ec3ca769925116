/*
 * Checks the two broadcast receivers behind local notifications. CanonAlarmBroadCast posts a
 * notification built from an intent's notiId and msg extras. On boot completed,
 * CanonBootAlarmBroadCast reads saved slots from SharedPreferences and schedules repeating alarms.
 * The broadcast helper idles the main looper after sending, so the receiver has run before
 * assertions. The boot test then fires each scheduled PendingIntent and checks that it posts its
 * saved message.
 */
package com.misarel.arda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.misarel.start.AppRunner;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(AppRunner.class)
public class NotificationTest {
    /**
     * One day in milliseconds, 86,400,000, used as the daily repeat interval; a week is seven of
     * these.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent localNotification(String action, int notiId, String msg) {
        Intent intent = new Intent(app, CanonAlarmBroadCast.class).setAction(action).putExtra("msg", msg);
        // A negative notiId leaves the extra out entirely, to give the receiver an intent with no
        // id.
        return notiId < 0 ? intent : intent.putExtra("notiId", notiId);
    }

    private String text(int notiId) {
        Notification notification = shadowOf(notifications).getNotification(notiId);
        // Returns null when nothing was posted under that id, so the absence of a notification can
        // be asserted.
        return notification == null ? null
                : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void alarmBroadcastPostsTheNotification() {
        broadcast(localNotification("canonLocalNotification", 7, "Your crops are ready"));

        Notification notification = shadowOf(notifications).getNotification(7);
        assertEquals("Your crops are ready", text(7));
        // The ticker text is the id written as a string, so id 7 gives "7".
        assertEquals("7", notification.tickerText.toString());
        assertEquals("Canon", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void noIdEmptyMessageOrAnotherActionPostsNothing() {
        // Each of the three broadcasts must be ignored: one has no id, one has an empty message,
        // and one carries another action.
        broadcast(localNotification("canonLocalNotification", -1, "no id"));
        broadcast(localNotification("canonLocalNotification", 8, ""));
        broadcast(localNotification("otherAction", 9, "other"));
        assertEquals(0, shadowOf(notifications).size());
    }

    private void save(int slot, int notiId, String msg, int notiType, int wday, int hour, int min) {
        // The file name is the prefix plus the slot number, and the keys are those the boot
        // receiver reads back.
        app.getSharedPreferences("CanonRepeatingNotiInfoSP" + slot, Context.MODE_PRIVATE).edit()
                .putInt("notiId", notiId).putString("msg", msg).putInt("notiType", notiType)
                .putInt("notiWday", wday).putInt("notiHour", hour).putInt("notiMin", min).commit();
    }

    /**
     * Returns today's date at the given hour and minute, with seconds and milliseconds zeroed and
     * then moved daysAhead days, so at(1, 0, 0) is the midnight that starts tomorrow.
     */
    private static long at(int daysAhead, int hour, int min) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, daysAhead);
        return calendar.getTimeInMillis();
    }

    @Test
    public void bootReRegistersTheSavedDailyAndWeeklyAlarms() throws Exception {
        // Calendar weekdays run 1 (Sunday) to 7: the weekday two days from now
        int inTwoDays = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 1) % 7 + 1;
        // Only two of the four slots must produce alarms: slot 3 has notiId 0 and slot 4 has
        // notiType 2, and the size check below expects both to be skipped.
        save(1, 11, "Daily gift", 1, 0, 0, 0);
        save(2, 12, "Weekly boss", 4, inTwoDays, 9, 30);
        save(3, 0, "empty slot", 1, 0, 8, 0);
        save(4, 14, "Monthly", 2, 0, 8, 0);

        broadcast(new Intent("android.intent.action.BOOT_COMPLETED")
                .setClass(app, CanonBootAlarmBroadCast.class));

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(2, scheduled.size());
        // Nothing relies on the order of the alarms; the daily one is told apart by its one-day
        // interval.
        ScheduledAlarm daily = scheduled.get(0).getIntervalMs() == DAY ? scheduled.get(0) : scheduled.get(1);
        ScheduledAlarm weekly = daily == scheduled.get(0) ? scheduled.get(1) : scheduled.get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, daily.getType());
        assertEquals(AlarmManager.RTC_WAKEUP, weekly.getType());
        assertEquals(DAY, daily.getIntervalMs());
        assertEquals(7 * DAY, weekly.getIntervalMs());
        // 00:00 has passed today, so the daily alarm starts tomorrow
        assertEquals(at(1, 0, 0), daily.getTriggerAtMs());
        // The weekly alarm falls two days ahead at 09:30, because the saved weekday is the one two
        // days from today.
        assertEquals(at(2, 9, 30), weekly.getTriggerAtMs());

        assertNull(text(11));
        // Sending the PendingIntents directly delivers the broadcasts that the alarms would send,
        // and idling the looper runs them.
        daily.operation.send();
        weekly.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Daily gift", text(11));
        assertEquals("Weekly boss", text(12));
    }
}
