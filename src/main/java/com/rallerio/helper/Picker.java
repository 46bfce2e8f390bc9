/*
 * Lets a Unity caller pick a document through the system chooser and reports the result back
 * through UnitySendMessage. Show builds a view-less Fragment that holds the settings and adds it
 * to the activity. Its onCreate launches an ACTION_OPEN_DOCUMENT chooser. onActivityResult removes
 * the fragment and then either copies the picked content into app-private storage and returns that
 * file's path, or returns a path derived from the URI. The callback object and method names are
 * static and shared by every picker.
 */
package com.rallerio.helper;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Picker extends Fragment {

    /**
     * Set by Show before the fragment is added; only mOutputFileName and mCopyToLocal are written
     * to the saved state.
     */
    private String mTitle, mType, mOutputFileName;
    private Boolean mCopyToLocal;

    private static final String TAG = "FilePicker";
    /**
     * onActivityResult ignores any result whose request code differs from this one.
     */
    private static final int REQUEST_CODE = 1;

    private static String CALLBACK_OBJECT = "PickerHelper";
    private static String CALLBACK_METHOD_SUCCESS = "OnPickerComplete";
    private static String CALLBACK_METHOD_FAILURE = "OnPickerFailure";


    public static String Validate() {
        Log.d(TAG, "Hi! I'm FilePicker!");
        return "Hi! I'm FilePicker!";
    }
    public static void SetCallbackObject(String objectName) {
        CALLBACK_OBJECT = objectName;
    }
    public static void SetCallbackMethodSuccess(String methodName) {
        CALLBACK_METHOD_SUCCESS = methodName;
    }
    public static void SetCallbackMethodFailure(String methodName) {
        CALLBACK_METHOD_FAILURE = methodName;
    }

    public static void Show(Activity activity, String title, String type, boolean copyToLocal, String outputFileName) {
        // log call
        Log.d(TAG, "Show called");

        // notify failure
        if (activity == null) {
            // A null activity reports failure through the callback right away, and no fragment is
            // created.
            NotifyFailure("Failed to open the picker");
            return;
        }

        // init picker
        Picker picker = new Picker();
        picker.mTitle = title;
        picker.mType = type;
        picker.mOutputFileName = outputFileName;
        picker.mCopyToLocal = copyToLocal;

        // add picker to activity
        FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
        transaction.add(picker, TAG);
        transaction.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // launch picker
        super.onCreate(savedInstanceState);
        // A recreated picker keeps its settings and waits for the chooser it launched before.
        if (savedInstanceState != null) {
            mOutputFileName = savedInstanceState.getString("outputFileName");
            mCopyToLocal = savedInstanceState.getBoolean("copyToLocal");
            return;
        }
        // CATEGORY_OPENABLE limits results to content that can be opened as a stream, which the
        // copy branch reads.
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType(mType);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent, mTitle), REQUEST_CODE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("outputFileName", mOutputFileName);
        outState.putBoolean("copyToLocal", mCopyToLocal);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent resultData) {
        // log call
        Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode);
        super.onActivityResult(requestCode, resultCode, resultData);

        // check request code
        if (requestCode != REQUEST_CODE)
            return;

        // remove fragment
        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();        
        // The fragment is removed before the result is handled, so each Show call handles at most
        // one result.
        transaction.remove(this);
        transaction.commit();
        
        // Cancelling the chooser gives a result code other than RESULT_OK, which is reported as a
        // failure.
        if (resultCode != Activity.RESULT_OK || resultData == null) {
            NotifyFailure("Failed to pick the file");
            return;
        }

        final Uri uri = resultData.getData();
        final Context context = getActivity().getApplicationContext();

        // generate OutputFileName
        if (mOutputFileName == null || mOutputFileName.isEmpty()) {
            // Builds the name from DISPLAY_NAME plus an extension from the MIME type or path. An
            // exception here fails a copy, which needs the name, and is only logged otherwise.
            try { mOutputFileName = GetFileName(uri) + "." + GetFileType(context, uri); }
            catch (Exception e) {
                Log.e(TAG, e.getMessage() + e.getStackTrace());
                if (mCopyToLocal) {
                    NotifyFailure("Failed to copy the file");
                    return;
                }
            }
        }

        // Streams the content 1024 bytes at a time into a file of that name in the app's files
        // directory, replacing any earlier file; a 2500-byte source is read as 1024, 1024 and 452
        // bytes, then -1 ends the loop.
        if (mCopyToLocal) {
            // write file to local data
            final ContentResolver contentResolver = context.getContentResolver();
            try (final InputStream inputStream = contentResolver.openInputStream(uri);
                 final FileOutputStream outputStream = context.openFileOutput(
                        mOutputFileName, Context.MODE_PRIVATE)) {
                final byte[] buffer = new byte[1024];
                int length = -1;
                
                while((length = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, length);
                }
            } catch (final FileNotFoundException fileNotFound) {
                // This catch comes before the IOException one because FileNotFoundException is its
                // subclass; a source or target that cannot be opened gets its own message.
                fileNotFound.printStackTrace();
                NotifyFailure("Failed to find the file");
                return;
            } catch (final IOException io) {
                io.printStackTrace();
                NotifyFailure("Failed to copy the file");
                return;
            }

            // return success and the path of the picked file
            final String outputPath = context.getFileStreamPath(mOutputFileName).getPath();
            NotifySuccess(outputPath);
        }
        else if (!mCopyToLocal && uri != null) {
            // return success and the path of the picked file
            String result = uri.getPath();

            // Turns document-provider paths into file paths: "/document/primary:Download/a.pdf"
            // becomes "/storage/emulated/0/Download/a.pdf" and "/document/raw:/sdcard/x.txt"
            // becomes "/sdcard/x.txt"; other paths are returned unchanged.
            if(result.contains("/document/primary:"))
                result = result.replace("/document/primary:", "/storage/emulated/0/");
            else if(result.contains("/document/raw:"))
                result = result.replace("/document/raw:", "");

            NotifySuccess(result);
        }
        else NotifyFailure("Failed to copy the file");
    }

    /**
     * Logs the path and passes it as the argument of the configured Unity success method.
     */
    private static void NotifySuccess(String filePath) {
        // log file path and notify
        Log.i(TAG, filePath);
        UnityPlayer.UnitySendMessage(CALLBACK_OBJECT, CALLBACK_METHOD_SUCCESS, filePath);
    }

    /**
     * Public and static, so Show can call it before any fragment exists.
     */
    public static void NotifyFailure(String errorMsg) {
        // log error msg and notify
        Log.e(TAG, errorMsg);
        UnityPlayer.UnitySendMessage(CALLBACK_OBJECT, CALLBACK_METHOD_FAILURE, errorMsg);
    }

    /**
     * Queries the provider's metadata and reads DISPLAY_NAME from the first row; it returns null
     * when the cursor is null or empty, and the cursor is closed in finally on every path.
     */
    public String GetFileName(Uri uri) { 
        String result = null;
        Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null, null);
        
        try {
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                Log.i(TAG, "DisplayName: " + result);
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return result;
    }

    /**
     * Returns the SIZE column as text, "Unknown" when that column is null, or null when the query
     * returns no row.
     */
    public String GetFileSize(Uri uri) { 
        String result = null;
        Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null, null);
        
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                
                if (!cursor.isNull(sizeIndex))
                    result = cursor.getString(sizeIndex);
                else
                    result = "Unknown";
                
                Log.i(TAG, "Size: " + result);
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return result;
    }

    /**
     * For content URIs the extension comes from the provider's MIME type, so "application/pdf"
     * gives "pdf"; for other schemes it is taken from the path's suffix. A null result shows up as
     * the text "null" in the name onActivityResult builds.
     */
    public String GetFileType(final Context context, final Uri uri) {
        final String scheme = uri.getScheme();
        return scheme.equals(ContentResolver.SCHEME_CONTENT) ? 
                MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri)) :
                MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath())).toString());
    }
}
