/*
 * Checks Notifer against Robolectric's alarm and notification shadows. Each test schedules through
 * the schedule helper, fires alarms by sending their saved PendingIntent and idling the main
 * looper, and reads what reached the game from the UnityPlayer log tag. Every test gets a newly
 * set up activity, and the callback names are put back afterward, because the setters are static
 * calls whose effect would otherwise reach later tests.
 */
package com.rallerio.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NotiferTest {
    private static final String APP = "com.cutting.fruits.slide.fruitmaster";

    private ActivityController<UnityPlayerActivity> game;
    private UnityPlayerActivity activity;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        activity = game.get();
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void putDefaultsBack() {
        // These are the defaults that deliveredDataGoesToTheRunningGame expects to see before it
        // changes them.
        Notifer.SetCallbackObject("NotifiHelper");
        Notifer.SetCallbackMethodSuccess("OnReceive");
    }

    private void schedule(int id, int delayInMs, String actionId, String data) {
        Notifer.SetNotification(activity, id, delayInMs, "Fruits", "Come back", "app_icon", "app_icon", "default", APP, null, actionId, data);
    }

    private void fire(ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String lastSent() {
        var logs = ShadowLog.getLogsForTag("UnityPlayer");
        // Null means nothing was sent to the game; deliveredDataIsKeptWhileTheGameIsGone relies on
        // that.
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    @Test
    public void setNotificationSchedulesOneExactAlarmPerId() {
        long before = System.currentTimeMillis();
        schedule(7, 60000, "gift", "first");
        // The second call reuses id 7, so it replaces the first alarm: one alarm stays, with the
        // second call's delay and data.
        schedule(7, 90000, "gift", "second");
        long after = System.currentTimeMillis();

        assertEquals(1, alarms.getScheduledAlarms().size());
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // A window length of 0 means the alarm is exact rather than inexact.
        assertEquals(0, alarm.getWindowLengthMs());
        // The trigger time is bounded by the clock readings taken before and after scheduling; for
        // example, if before is 1000 and after is 1005, it must lie between 91000 and 91005.
        assertTrue(alarm.getTriggerAtMs() >= before + 90000 && alarm.getTriggerAtMs() <= after + 90000);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(Notifer.class.getName(), intent.getComponent().getClassName());
        assertEquals(7, intent.getIntExtra("id", 0));
        assertEquals("Fruits", intent.getStringExtra("title"));
        assertEquals("gift", intent.getStringExtra("actionId"));
        assertEquals("second", intent.getStringExtra("data"));
    }

    @Test
    public void firedAlarmPostsTheNotification() throws Exception {
        schedule(7, 1000, "gift", "apples");
        fire(alarms.peekNextScheduledAlarm());

        Notification posted = shadowOf(notifications).getNotification(7);
        assertEquals("Fruits", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", posted.extras.getString(Notification.EXTRA_TEXT));
        // The icon id is looked up by name in the APP package, and it must exist, or the
        // small-icon check below would compare against 0.
        int icon = activity.getResources().getIdentifier("app_icon", "drawable", APP);
        assertTrue(icon != 0);
        assertEquals(icon, posted.getSmallIcon().getResId());
        assertNotNull(posted.getLargeIcon());
        assertTrue((posted.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerActivity.class.getName(), tap.getComponent().getClassName());
        Intent dismiss = shadowOf(posted.deleteIntent).getSavedIntent();
        assertEquals(NotiDis.class.getName(), dismiss.getComponent().getClassName());
        assertEquals(7, dismiss.getIntExtra("id", 0));
        assertEquals("gift", dismiss.getStringExtra("actionId"));
    }

    @Test
    public void deliveredDataGoesToTheRunningGame() throws Exception {
        schedule(7, 1000, "gift", "apples");
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        fire(alarm);
        // The stub logs a message as "object.method: data", so this shows the default callback
        // names.
        assertEquals("NotifiHelper.OnReceive: apples", lastSent());

        Notifer.SetCallbackObject("Shop");
        Notifer.SetCallbackMethodSuccess("OnGift");
        // The same alarm fires a second time after the names change, which shows that the names
        // are read when the data is delivered, not when the alarm is scheduled.
        fire(alarm);
        assertEquals("Shop.OnGift: apples", lastSent());
        // Data that is delivered to a running game is not kept.
        assertEquals("", Notifer.GetNotifiData(activity, "gift"));
    }

    @Test
    public void deliveredDataIsKeptWhileTheGameIsGone() throws Exception {
        schedule(7, 1000, "gift", "apples\nand pears\n");
        // An empty actionId is scheduled too; with the game gone, only one file appears below, so
        // data with an empty actionId is not kept.
        schedule(8, 1000, "", "pears");
        game.destroy();
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) fire(alarm);

        assertEquals(null, lastSent());
        assertEquals(1, activity.fileList().length);
        // Several lines of text, including the final newline, come back unchanged.
        assertEquals("apples\nand pears\n", Notifer.GetNotifiData(activity, "gift"));
        Notifer.DelNotifiData(activity, "gift");
        assertEquals("", Notifer.GetNotifiData(activity, "gift"));
        // An actionId with no data gives an empty string, not null.
        assertEquals("", Notifer.GetNotifiData(activity, "unknown"));
    }

    @Test
    public void dismissingTheNotificationDropsItsData() throws Exception {
        schedule(7, 1000, "gift", "apples");
        game.destroy();
        fire(alarms.peekNextScheduledAlarm());
        assertEquals("apples", Notifer.GetNotifiData(activity, "gift"));

        // Sending the delete intent runs NotiDis, which deletes the data kept under "gift".
        shadowOf(notifications).getNotification(7).deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", Notifer.GetNotifiData(activity, "gift"));
    }

    @Test
    public void cancelRemovesOnlyThatAlarm() {
        schedule(7, 1000, "gift", "apples");
        schedule(8, 1000, "bonus", "pears");
        Notifer.CancelNotification(activity, 7);

        assertEquals(1, alarms.getScheduledAlarms().size());
        // The remaining alarm is the one for id 8, so cancelling matched alarms by id alone.
        assertEquals(8, shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getIntExtra("id", 0));
    }

    @Test
    public void clearRemovesTheNotificationsShown() throws Exception {
        schedule(7, 1000, "gift", "apples");
        fire(alarms.peekNextScheduledAlarm());
        assertEquals(1, shadowOf(notifications).size());

        Notifer.ClearNotifications(activity);
        assertEquals(0, shadowOf(notifications).size());
    }
}
