/*
 * Checks the three handshake strings, the five-line device report from Utils.GetDeviceInfo, and
 * the share chooser built by Utils.ShareText.
 */
package com.rallerio.helper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void eachHelperAnswersTheHandshake() {
        assertEquals("Hi! I'm Utils!", Utils.Validate());
        assertEquals("Hi! I'm Notifer!", Notifer.Validate());
        assertEquals("Hi! I'm FilePicker!", Picker.Validate());
    }

    @Test
    public void deviceInfoCapitalisesTheManufacturer() {
        // ShadowBuild sets Build.MANUFACTURER; the lower-case value must appear with a capital
        // first letter on the first of the five lines.
        ShadowBuild.setManufacturer("samsung");
        String[] lines = Utils.GetDeviceInfo().split("\n");
        assertEquals(5, lines.length);
        assertEquals("MODEL: Samsung", lines[0]);

        // A null manufacturer gives an empty value after "MODEL: " instead of an exception.
        ShadowBuild.setManufacturer(null);
        assertEquals("MODEL: ", Utils.GetDeviceInfo().split("\n")[0]);
    }

    @Test
    public void shareTextOpensTheChooserWithTheText() {
        try (ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class).setup()) {
            Utils.ShareText(game.get(), "Share with", "Score", "I cut 42 fruits");

            // ShareText starts a chooser rather than the send intent itself; the send intent is
            // read from its EXTRA_INTENT.
            Intent chooser = shadowOf(game.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            assertEquals("Share with", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("text/plain", send.getType());
            assertEquals("Score", send.getStringExtra(Intent.EXTRA_SUBJECT));
            assertEquals("I cut 42 fruits", send.getStringExtra(Intent.EXTRA_TEXT));
        }
    }
}
