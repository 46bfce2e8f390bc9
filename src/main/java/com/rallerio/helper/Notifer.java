/*
 * Schedules local notifications through AlarmManager and shows them when the alarm broadcast
 * reaches this receiver. SetNotification packs every notification field into intent extras and
 * registers a broadcast PendingIntent keyed by id. onReceive unpacks those extras, builds and
 * posts the notification, then sends data to a Unity object or, when no Unity activity exists,
 * saves it to a private file named by actionId. GetNotifiData and DelNotifiData read and remove
 * such files. CancelNotification drops a pending alarm by id, and ClearNotifications removes
 * notifications already shown. The callback object and method names are static state shared by all
 * calls and set through the two setters.
 */
package com.rallerio.helper;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.unity3d.player.UnityPlayer;

public class Notifer extends BroadcastReceiver {
    private static final String TAG = "Notifer";

    /**
     * Static, so a value set through the setters lasts only for the life of the process; after a
     * restart the default name applies again.
     */
    private static String CALLBACK_OBJECT = "NotifiHelper";
    private static String CALLBACK_METHOD_SUCCESS = "OnReceive";

    public static String Validate() {
        Log.d(TAG, "Hi! I'm Notifer!");
        return "Hi! I'm Notifer!";
    }
    public static void SetCallbackObject(String objectName) {
        CALLBACK_OBJECT = objectName;
    }
    public static void SetCallbackMethodSuccess(String methodName) {
        CALLBACK_METHOD_SUCCESS = methodName;
    }

    /**
     * The alarm time is the current wall-clock time plus delayInMs, so 60000 fires about one
     * minute after the call; as an int the delay tops out at 2147483647 ms, about 24.8 days. id is
     * both the PendingIntent request code and the notification id, so scheduling again with the
     * same id replaces the earlier alarm and, through FLAG_UPDATE_CURRENT, its extras.
     */
    public static void SetNotification(Activity activity, int id, int delayInMs, String title, String content, String sIcon, String lIcon, String soundName, String bundleId, String channel, String actionId, String data) {
        try {
            // init alarm manager
            AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

            //Init receiver intent
            Intent notifyIntent = new Intent(activity, Notifer.class);
            // These keys must match the ones read back in onReceive; "message" carries content and
            // "bundle" carries bundleId.
            notifyIntent.putExtra("title", title);
            notifyIntent.putExtra("message", content);
            notifyIntent.putExtra("id", id);
            notifyIntent.putExtra("s_icon", sIcon);
            notifyIntent.putExtra("l_icon", lIcon);
            notifyIntent.putExtra("soundName", soundName);
            notifyIntent.putExtra("bundle", bundleId);
            notifyIntent.putExtra("channel", channel);
            notifyIntent.putExtra("actionId", actionId);
            notifyIntent.putExtra("data", data);

            // schedule the alarm with a pending intent
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From API 23 setExact asks for delivery at the given time; older devices use set,
                // which the system may batch and deliver later.
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayInMs, PendingIntent.getBroadcast(activity, id, notifyIntent,PendingIntent.FLAG_UPDATE_CURRENT));
            } else alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayInMs, PendingIntent.getBroadcast(activity, id, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            Log.d(TAG, "onSet " + actionId + " Success");
        } catch (Exception e) {
            // Any failure here is only logged, and the caller gets no error back.
            Log.e(TAG, e.getMessage());
        }
    }

    // method called when the alarm fires
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive");
        try {
            // init notifi manager
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // A missing string extra comes back null, and a missing id becomes 0.
            String title = intent.getStringExtra("title");
            String text = intent.getStringExtra("message");
            String sIcon = intent.getStringExtra("s_icon");
            String lIcon = intent.getStringExtra("l_icon");
            String soundName = intent.getStringExtra("soundName");
            String bundleId = intent.getStringExtra("bundle");
            int id = intent.getIntExtra("id", 0);
            String channel = intent.getStringExtra("channel");
            String actionId = intent.getStringExtra("actionId");
            String data = intent.getStringExtra("data");

            //.. click action
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(bundleId);

            // Tapping opens the launcher activity of the package named by bundleId; request code 0
            // is the same for every notification built here.
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, launchIntent,PendingIntent.FLAG_UPDATE_CURRENT);

            // init channel
            if (channel == null) channel = "default";

            // build channel with content
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channel);
            // Icon and sound names are resolved by name at run time through getIdentifier in this
            // package's resources; a name that is not found gives 0.
            Resources res = context.getResources();

            mBuilder.setContentIntent(pIntent)
                    .setDeleteIntent(CreateOnDismissedIntent(context, id, actionId))
                    .setAutoCancel(true)
                    .setSmallIcon(res.getIdentifier(sIcon, "drawable", context.getPackageName()))
                    .setContentTitle(title)
                    .setContentText(text);

            // The large icon is optional: a null or empty lIcon skips it and only the small icon
            // is shown.
            if (lIcon != null && lIcon.length() > 0)
                mBuilder.setLargeIcon(BitmapFactory.decodeResource(res, res.getIdentifier(lIcon, "drawable", context.getPackageName())));

            // add sound
            if(soundName != null) {
                // "default" selects the system notification sound. Any other name is looked up
                // under raw and addressed through bundleId.
                if(soundName.equals("default"))
                    mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                else
                    mBuilder.setSound(Uri.parse("android.resource://" + bundleId + "/" + res.getIdentifier("raw/" + soundName, null, context.getPackageName())));
            }

            // build notifi
            mNotificationManager.notify(id, mBuilder.build());

            // With a Unity activity present, data goes straight to the callback; otherwise it is
            // kept in a file named by actionId for GetNotifiData to read later, and a null or
            // empty actionId means it is not kept.
            if(UnityPlayer.currentActivity != null) {
                UnityPlayer.UnitySendMessage(CALLBACK_OBJECT, CALLBACK_METHOD_SUCCESS, data);
            }
            else if(actionId != null && actionId.length() > 0)
                Utils.SaveFile(context, actionId, data);

            Log.d(TAG, "onBuild " + actionId + " Success");
        }
        catch (Exception e) { Log.e(TAG, e.getMessage());  }
    }
    // create intent fired when the notification is dismissed
    private PendingIntent CreateOnDismissedIntent(Context context, int id, String actionId) {
        // The dismissal broadcast carries the same id and actionId the notification was built
        // with.
        Intent intent = new Intent(context, NotiDis.class);
        intent.putExtra("id", id);
        intent.putExtra("actionId", actionId);

        // FLAG_UPDATE_CURRENT gives an existing PendingIntent for the same id the new extras, so a
        // reused id reports its latest actionId.
        return  PendingIntent.getBroadcast(context.getApplicationContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Returns the text saved by onReceive for actionId, or an empty string when no such file
     * exists.
     */
    public static String GetNotifiData(Activity activity, String actionId) {
        String data = Utils.LoadFile(activity, actionId);
        Log.d(TAG, "GetNotifiData " + actionId + " Success");
        return data;
    }

    /**
     * Does nothing when no file exists for actionId.
     */
    public static void DelNotifiData(Activity activity, String actionId) {
        Utils.DeleteFile(activity, actionId);
        Log.d(TAG, "DelNotifiData " + actionId + " Success");
    }

    public static void CancelNotification(Activity activity, int id) {
        // init values
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Extras are ignored when PendingIntents are matched, so this bare intent with request
        // code id finds the alarm registered by SetNotification for that id.
        Intent notifyIntent = new Intent(activity, Notifer.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, id, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // cancel by pending intent
        alarmManager.cancel(pendingIntent);

        Log.d(TAG, "CancelNotification " + id + " Success");
    }

    public static void ClearNotifications(Activity activity) {
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        // Only notifications already shown are removed; alarms scheduled through SetNotification
        // still fire later.
        notificationManager.cancelAll();

        Log.d(TAG, "ClearNotifications all Success");
    }
}
