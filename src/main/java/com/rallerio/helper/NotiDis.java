/*
 * Deletes a dismissed notification's kept data: the delete intent names it by actionId, and the id
 * extra only goes into the log line.
 */
package com.rallerio.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the delete intent that Notifer gives each notification. The data kept under its
 * actionId is deleted, so GetNotifiData hands a dismissed notification's data to nobody.
 */
public class NotiDis extends BroadcastReceiver {
    private static final String TAG = "NotiDis";

    // method called when the notification is dismissed
    @Override
    public void onReceive(Context context, Intent intent) {
        int id = intent.getIntExtra("id", 0);
        // A missing actionId extra gives null, which is handed to Utils.DeleteFile as it is.
        String actionId = intent.getStringExtra("actionId");

        // delete the kept data
        Utils.DeleteFile(context, actionId);

        Log.d(TAG, "onDismiss " + id + " " + actionId + " Success");
    }
}
