/*
 * Tests the feedback reminder through Robolectric shadows, without real time passing. The helpers
 * find a scheduled alarm by the class of the service its pending intent starts, fire that alarm
 * and run the service. The reminder is then read from notification 1000, whose content intent must
 * open FeedBackActivity and carries the bill's row id. The first test clears SyncScheduler's
 * static flags by reflection so that opening NavMainActivity schedules its alarms again. The
 * second test inserts bills of different ages and feedback states and runs
 * RemindFeedbackJobService directly, deleting the chosen bill each time to see which one comes
 * next.
 */
package com.velmedex.billfree.app.reminder;

import static com.velmedex.billfree.app.AppRobot.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.velmedex.billfree.app.FeedBackActivity;
import com.velmedex.billfree.app.NavMainActivity;
import com.velmedex.billfree.app.data.DataContract;
import com.velmedex.billfree.app.sync.BillFirebaseJobService;
import com.velmedex.billfree.app.sync.SyncScheduler;
import com.velmedex.billfree.app.utilities.AppConstants;
import com.velmedex.billfree.app.utilities.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Date;

/** The feedback reminders (and the jobs NavMainActivity schedules). Account 1203 (Zoya). */
@RunWith(RobolectricTestRunner.class)
public class FeedbackReminderTest {

    /**
     * Alarms are read and fired through the shadow of the application's alarm manager.
     */
    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    private static ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> service) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // An alarm matches when the intent saved in its pending intent names the service's
            // class; the first match is returned, and null when no alarm targets that service.
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(service.getName())) {
                return alarm;
            }
        }
        return null;
    }

    /** Fires the service's alarm as Android would and runs the service it starts. */
    private static void fire(Class<?> service) {
        alarms().fireAlarm(alarmFor(service));
        // Firing may start other services first, so the started-service queue is consumed until
        // the intent for this service turns up; the services skipped are gone from the queue.
        Intent started = shadowOf(app()).getNextStartedService();
        while (!started.getComponent().getClassName().equals(service.getName())) {
            started = shadowOf(app()).getNextStartedService();
        }
        runService(started);
    }

    /** The bill the feedback notification opens, or null without one. */
    private static Long reminded() {
        // Id 1000 is where the reminder is expected; null means nothing was posted or the
        // notification was cancelled.
        Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1000);
        if (n == null) {
            return null;
        }
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(FeedBackActivity.class.getName(), opens.getComponent().getClassName());
        // The bill's local row id comes in the extra "iddd"; -1 is read back only when that extra
        // is missing.
        return opens.getLongExtra("iddd", -1);
    }

    /**
     * Inserts a bill for the test account dated daysAgo days before today and returns its row id,
     * parsed from the URI the insert gives back; for example, bill(1, "y", 0) is yesterday's bill
     * that wants feedback and has no rating yet.
     */
    private static long bill(int daysAgo, String feedback, int rating) {
        ContentValues v = new ContentValues();
        v.put("userId", "1203");
        v.put("merchantName", "Dominos");
        v.put("merchantId", "9");
        v.put("billType", "Food");
        v.put("billAmount", 500);
        // Only the day part comes from today's date minus daysAgo; the time is fixed at 20:00:00,
        // so each bill falls on a whole day that the job can match.
        v.put("billDate", AppConstants.isoDateFormat.format(AppUtils.subtractDays(new Date(), daysAgo)) + " 20:00:00");
        v.put("starred", 0);
        v.put("flagUpdateToS3Required", 0);
        v.put("flagUpdateToEc2Required", 0);
        v.put("currency", "INR");
        v.put("timestamp", "2026-01-01 00:00:00");
        v.put("yearOfBill", 2026);
        v.put("monthYearOfBill", 12);
        v.put("billMode", "merchant");
        v.put("isFeedbackRequired", feedback);
        v.put("feedbackRating", rating);
        return ContentUris.parseId(app().getContentResolver().insert(DataContract.BillContract.contentUri, v));
    }

    @Test
    public void yesterdaysBillThatWantsFeedbackGetsTheReminderAndTheDailyJobIsScheduled() throws Exception {
        signIn("zoya.khan@example.com", "Zoya@2017");
        // These static flags let scheduling happen once per process; without clearing them,
        // opening NavMainActivity here would schedule nothing and alarmFor would find no alarm.
        for (String flag : new String[]{"syncScheduled", "settingRemindFeedbackScheduled", "remindFeedbackScheduled"}) {
            java.lang.reflect.Field f = SyncScheduler.class.getDeclaredField(flag);
            f.setAccessible(true);
            f.setBoolean(null, false);   // as in a new process
        }
        open(NavMainActivity.class);
        // The sync job repeats every 30 minutes (1,800,000 ms), while the settings alarm has
        // interval 0, so it fires once.
        assertEquals(30 * 60 * 1000L, alarmFor(BillFirebaseJobService.class).interval);
        assertEquals(0L, alarmFor(SettingRemindFeedback.class).interval);

        // The one-shot settings service is expected both to post the reminder for the signed-in
        // account and to schedule the daily job.
        fire(SettingRemindFeedback.class);

        long dinner;
        // Bill 12021 comes from the account's data loaded at sign-in; the notification must carry
        // its local _id, not the server id.
        try (Cursor c = app().getContentResolver().query(DataContract.BillContract.contentUri, new String[]{"_id"},
                "billId=?", new String[]{"12021"}, null)) {
            c.moveToFirst();
            dinner = c.getLong(0);
        }
        assertEquals(Long.valueOf(dinner), reminded());
        // The daily job repeats every 24 hours, 86,400,000 ms.
        assertEquals(24 * 60 * 60 * 1000L, alarmFor(RemindFeedbackJobService.class).interval);
    }

    @Test
    public void theDailyJobRemindsOfYesterdayFirstThenFiveDaysAgoAndNeverOfGivenFeedback() {
        // Two of yesterday's bills already have a rating, one with flag "s" and rating 4, one with
        // flag "y" and rating 3; neither may be reminded of.
        bill(1, "s", 4);
        bill(1, "y", 3);
        long fiveDays = bill(5, "y", 0);
        bill(2, "y", 0);
        long yesterday = bill(1, "y", 0);
        // Yesterday's unrated bill wins over the five-day-old one even though it was inserted
        // last.
        runService(new Intent(app(), RemindFeedbackJobService.class));
        assertEquals(Long.valueOf(yesterday), reminded());

        // Once yesterday's bill is gone, the job falls back to the bill from five days ago and
        // still skips the one from two days ago.
        app().getContentResolver().delete(new DataContract().billUri(yesterday), null, null);
        runService(new Intent(app(), RemindFeedbackJobService.class));
        assertEquals(Long.valueOf(fiveDays), reminded());

        app().getContentResolver().delete(new DataContract().billUri(fiveDays), null, null);
        ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        runService(new Intent(app(), RemindFeedbackJobService.class));
        assertNull(reminded());
    }
}
