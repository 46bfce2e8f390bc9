/*
 * Static helpers called from the Unity side and from Notifer: a device summary string, a
 * plain-text share chooser, and save, load and delete of text files in the app's private files
 * directory, keyed by file name. Notifer uses the file helpers to keep notification data under its
 * actionId until the app reads and deletes it.
 */
package com.rallerio.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class Utils {
    private static final String TAG = "Utils";

    public static String Validate() {
        Log.d(TAG, "Hi! I'm Utils!");
        return "Hi! I'm Utils!";
    }

    // get system device informations
    public static String GetDeviceInfo() {
        // Each part reads "LABEL: value", and the five parts are joined by newlines; the
        // manufacturer gets a capital first letter, so "xyz" becomes "Xyz".
        final String MODEL = "MODEL: " + Capitalize(Build.MANUFACTURER);
        final String CPU_ABI = "CPU ID: " + Build.CPU_ABI;
        final String DISPLAY = "DISPLAY TYPE: " + Build.DISPLAY;
        final String VERSION = "VERSION OS: " + Build.VERSION.RELEASE;
        final String BOOTLOADER = "BOOTLOADER: " + Build.BOOTLOADER;
        return MODEL + "\n" + CPU_ABI + "\n" + DISPLAY + "\n" + VERSION + "\n" + BOOTLOADER;
    }

    // simple api to share text
    public static void ShareText(Activity activity, String title, String subject, String text) {
        // log call
        Log.d(TAG, "ShareText called");

        // create intent
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        // The chooser offers apps that accept plain text, and title is its heading.
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);

        // show dialog
        activity.startActivity(Intent.createChooser(shareIntent, title));
    }

    // helper method to capitalize a string
    private static String Capitalize(final String line) {
        // Both null and empty input give an empty string, and a first letter that is already upper
        // case returns the input unchanged.
        if(line == null) return "";
        if(line.length() == 0) return "";
        char first = line.charAt(0);
        if(Character.isUpperCase(first)) return line;
        else return Character.toUpperCase(first) + line.substring(1);
    }

    // save file to internal storage
    public static void SaveFile(Context context, String fileName, String data) {
        // MODE_PRIVATE overwrites any existing file of that name; a write failure is only logged
        // and the caller is not told.
        try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            outputStreamWriter.write(data);
        }
        catch (IOException e) { Log.e(TAG, "File write failed: " + e.toString()); }
    }
    // load file from internal storage
    public static String LoadFile(Context context, String fileName) {
        String ret = "";
        // A missing file returns "" without being opened, so callers see the same result for an
        // absent file and an empty one.
        if (new File(context.getApplicationContext().getFilesDir(), fileName).exists()) {
            try (InputStream inputStream = context.openFileInput(fileName)) {
                if (inputStream != null) {
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    char[] buffer = new char[1024];
                    int length;
                    StringBuilder stringBuilder = new StringBuilder();

                    // Reads every character, line breaks included, so the saved text comes back whole.
                    while ((length = bufferedReader.read(buffer)) != -1) {
                        stringBuilder.append(buffer, 0, length);
                    }

                    ret = stringBuilder.toString();
                    // On success the whole file content is logged.
                    Log.e(TAG, "File Data: " + ret );
                }
            }
            catch (FileNotFoundException e) { Log.e(TAG, "File not found: " + e.toString()); }
            catch (IOException e) { Log.e(TAG, "Can not read file: " + e.toString()); }
        }

        return ret;
    }
    // delete file from internal storage
    public static void DeleteFile(Context context, String fileName) {
        try{
            // The existence check makes a missing file a no-op, and any exception is only logged.
            if (new File(context.getApplicationContext().getFilesDir(), fileName).exists())
                context.deleteFile(fileName);
        }
        catch (Exception e) { Log.e(TAG, "Can not read file: " + e.toString()); }
    }
}
