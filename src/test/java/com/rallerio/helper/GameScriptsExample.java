/*
 * Drives one whole session in the order the game would: it registers the Documents provider,
 * starts the activity, then calls each plug-in entry point and prints each result. Alarms are
 * fired by sending their PendingIntent by hand and idling the main looper, so the receivers run.
 * The game is then destroyed so that data is kept rather than sent, and a new activity reads it
 * back.
 */
package com.rallerio.helper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the game's C# scripts, which call the plug-in through Unity's Java bridge: it prints what
 * each call returns and each message sent to the game. It asserts nothing: it is no test.
 */
@RunWith(RobolectricTestRunner.class)
public class GameScriptsExample {
    private static final String APP = "com.cutting.fruits.slide.fruitmaster";
    /**
     * Counts the UnityPlayer log entries already printed; it only grows, so each print shows just
     * the messages that the last call caused.
     */
    private int seen;

    private void print(String call, Object returned) {
        System.out.println(call + " -> " + returned);
        var sent = ShadowLog.getLogsForTag("UnityPlayer");
        for (; seen < sent.size(); seen++) System.out.println("    sent to the game: " + sent.get(seen).msg);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idling after Show lets the picker launch its chooser; idling after the result lets the
     * picker finish handling it and send its message to the game.
     */
    private static void pick(Activity activity, boolean copyToLocal, String outputFileName, String document) {
        Picker.Show(activity, "Pick a level", "text/*", copyToLocal, outputFileName);
        idle();
        IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Documents.uri(document)));
        idle();
    }

    @Test
    public void play() throws Exception {
        Robolectric.setupContentProvider(Documents.class, Documents.AUTHORITY);
        ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        Activity activity = game.get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        print("Utils.Validate()", Utils.Validate());
        print("Notifer.Validate()", Notifer.Validate());
        print("Picker.Validate()", Picker.Validate());
        print("Utils.GetDeviceInfo()", "\n" + Utils.GetDeviceInfo());
        Utils.ShareText(activity, "Share with", "Score", "I cut 42 fruits");
        // The chooser carries the send intent under EXTRA_INTENT, so the inner intent is the one
        // printed.
        print("Utils.ShareText(...)", shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT));

        Notifer.SetNotification(activity, 1, 60000, "Fruits", "Your gift is ready", "app_icon", "app_icon", "default", APP, null, "gift", "apples");
        Notifer.SetNotification(activity, 2, 120000, "Fruits", "Come back", "app_icon", "app_icon", null, APP, null, "bonus", "pears");
        // Ids 1 and 2 differ, so two alarms are scheduled here, and the cancel below leaves only
        // alarm 1.
        print("Notifer.SetNotification(1), (2)", alarms.getScheduledAlarms().size() + " alarms scheduled");
        Notifer.CancelNotification(activity, 2);
        print("Notifer.CancelNotification(2)", alarms.getScheduledAlarms().size() + " alarm left");

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Sending the saved PendingIntent stands for the alarm going off; nothing reaches the game
        // until the looper is idled.
        alarm.operation.send();
        idle();
        print("alarm 1 fires while the game runs", shadowOf(notifications).size() + " notification shown");

        // Destroying the game clears UnityPlayer.currentActivity, so the same alarm fired again
        // stores its data instead of sending it.
        game.destroy();
        alarm.operation.send();
        idle();
        print("alarm 1 fires while the game is gone", shadowOf(notifications).size() + " notification shown");
        // A new activity is needed because the old one is destroyed; GetNotifiData then reads the
        // data that was kept while no game was running.
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        print("Notifer.GetNotifiData(gift)", Notifer.GetNotifiData(activity, "gift"));
        Notifer.DelNotifiData(activity, "gift");
        // The quotes make the empty string returned after the deletion visible in the output.
        print("Notifer.DelNotifiData(gift), then GetNotifiData(gift)", "\"" + Notifer.GetNotifiData(activity, "gift") + "\"");
        Notifer.ClearNotifications(activity);
        print("Notifer.ClearNotifications()", shadowOf(notifications).size() + " notifications shown");

        pick(activity, true, "level.txt", "level");
        print("Picker.Show(copyToLocal, level.txt), the user picks a document", "(void)");
        // Without copying, the document URI is turned into a path; PickerTest shows that
        // primary:Download/a.txt becomes /storage/emulated/0/Download/a.txt.
        pick(activity, false, "", "document/primary:Download/level.txt");
        print("Picker.Show(as a path), the user picks Download/level.txt", "(void)");
    }
}
