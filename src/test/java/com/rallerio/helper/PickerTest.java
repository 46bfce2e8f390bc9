/*
 * Checks Picker through the Documents provider. The show helper calls Picker.Show and returns the
 * chooser it started, answer delivers a result to that chooser and returns the last message sent
 * to the game, and pick chains both. Picker lives as a fragment tagged "FilePicker", reached
 * through picker(); it is removed once a result has been handled.
 */
package com.rallerio.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PickerTest {
    private ActivityController<UnityPlayerActivity> game;
    private UnityPlayerActivity activity;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        activity = game.get();
        Robolectric.setupContentProvider(Documents.class, Documents.AUTHORITY);
    }

    @After
    public void putDefaultsBack() {
        // The callback setters are static, so they are reset here to keep a renamed callback from
        // reaching later tests.
        Picker.SetCallbackObject("PickerHelper");
        Picker.SetCallbackMethodSuccess("OnPickerComplete");
        Picker.SetCallbackMethodFailure("OnPickerFailure");
    }

    private IntentForResult show(boolean copyToLocal, String outputFileName) {
        Picker.Show(activity, "Pick a level", "text/*", copyToLocal, outputFileName);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private String answer(IntentForResult chooser, int resultCode, Uri picked) {
        // A null picked URI sends no data intent at all, as a cancelled chooser does.
        shadowOf(activity).receiveResult(chooser.intent, resultCode, picked == null ? null : new Intent().setData(picked));
        shadowOf(Looper.getMainLooper()).idle();
        return lastSent();
    }

    private static String lastSent() {
        var logs = ShadowLog.getLogsForTag("UnityPlayer");
        // This throws if nothing was sent; every caller expects a message.
        return logs.get(logs.size() - 1).msg;
    }

    private String pick(boolean copyToLocal, String outputFileName, Uri picked) {
        return answer(show(copyToLocal, outputFileName), Activity.RESULT_OK, picked);
    }

    private Picker picker() {
        return (Picker) activity.getFragmentManager().findFragmentByTag("FilePicker");
    }

    @Test
    public void showOpensTheDocumentChooser() {
        Intent chooser = show(false, "").intent;

        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Pick a level", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent open = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        assertEquals("text/*", open.getType());
        assertEquals(true, open.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals(true, picker() != null);
    }

    @Test
    public void pickedFileIsCopiedToTheAppsFiles() throws Exception {
        File named = new File(activity.getFilesDir(), "level.txt");
        // With copyToLocal and a name, the copy goes to the app's files folder under that name,
        // and the fragment is removed afterward.
        assertEquals("PickerHelper.OnPickerComplete: " + named.getAbsolutePath(), pick(true, "level.txt", Documents.uri("notes")));
        assertArrayEquals(Documents.BYTES, Files.readAllBytes(named.toPath()));
        assertNull(picker());

        // With an empty name, the copy takes the display name "notes" plus the extension "txt",
        // the same one GetFileType reports below.
        File unnamed = new File(activity.getFilesDir(), "notes.txt");
        assertEquals("PickerHelper.OnPickerComplete: " + unnamed.getAbsolutePath(), pick(true, "", Documents.uri("notes")));
        assertArrayEquals(Documents.BYTES, Files.readAllBytes(unnamed.toPath()));
    }

    @Test
    public void pickedDocumentIsReportedAsAPlainPath() {
        // Without copying, a "primary:" document maps under /storage/emulated/0/ and a "raw:"
        // document gives the path that follows it; the output name plays no part.
        assertEquals("PickerHelper.OnPickerComplete: /storage/emulated/0/Download/a.txt",
                pick(false, "a.txt", Documents.uri("document/primary:Download/a.txt")));
        assertEquals("PickerHelper.OnPickerComplete: /storage/x.pdf",
                pick(false, "x.pdf", Documents.uri("document/raw:/storage/x.pdf")));
    }

    @Test
    public void eachFailureIsReported() {
        // A null activity fails at once without starting a chooser, so no idle is needed, and it
        // is the first message sent in this test.
        Picker.Show(null, "Pick a level", "text/*", true, "");
        assertEquals("PickerHelper.OnPickerFailure: Failed to open the picker", ShadowLog.getLogsForTag("UnityPlayer").get(0).msg);

        // A cancelled chooser reports a failure and still removes the fragment.
        assertEquals("PickerHelper.OnPickerFailure: Failed to pick the file", answer(show(true, ""), Activity.RESULT_CANCELED, null));
        assertNull(picker());

        // Only the failure method is renamed; the callback object stays PickerHelper.
        Picker.SetCallbackMethodFailure("OnPickFailed");
        // "missing" makes Documents.openFile throw, which Picker reports as a file it cannot find.
        assertEquals("PickerHelper.OnPickFailed: Failed to find the file", pick(true, "level.txt", Documents.uri("missing")));
        // "nameless" has no DISPLAY_NAME and no output name is given, so no name can be formed and
        // the copy fails.
        assertEquals("PickerHelper.OnPickFailed: Failed to copy the file", pick(true, "", Documents.uri("nameless")));
    }

    @Test
    public void recreatedGameStillGetsThePickedFile() {
        IntentForResult chooser = show(true, "level.txt");
        // The fragment survives recreation, and the new activity does not start the chooser again.
        activity = game.recreate().get();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // The result is handed straight to the surviving fragment with the old request code, as
        // the system would do after recreation.
        picker().onActivityResult(chooser.requestCode, Activity.RESULT_OK, new Intent().setData(Documents.uri("notes")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("PickerHelper.OnPickerComplete: " + new File(activity.getFilesDir(), "level.txt").getAbsolutePath(), lastSent());
    }

    @Test
    public void fileFactsComeFromTheDocument() {
        show(false, "");
        Picker picker = picker();

        assertEquals("notes", picker.GetFileName(Documents.uri("notes")));
        assertEquals(String.valueOf(Documents.BYTES.length), picker.GetFileSize(Documents.uri("notes")));
        // A null SIZE column gives "Unknown" rather than a number.
        assertEquals("Unknown", picker.GetFileSize(Documents.uri("unsized")));
        assertEquals("txt", picker.GetFileType(activity, Documents.uri("notes")));
        // For a file URI, the type comes from the path's extension.
        assertEquals("pdf", picker.GetFileType(activity, Uri.fromFile(new File("/sdcard/level.pdf"))));
    }
}
