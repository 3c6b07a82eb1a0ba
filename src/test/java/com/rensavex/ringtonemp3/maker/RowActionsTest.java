/*
 * Drives the item menu of each list row on the main screen: set as ringtone or alarm, delete with
 * confirmation, share, details and the edit chooser. It also covers the feedback prompt shown on
 * returning from an editor. Files are listed in the host's media store before the app starts.
 * Results are checked through the store's is_ringtone, is_alarm, is_notification and is_music
 * columns, the system ringtone settings, the started intents and the latest dialog. With Tone and
 * Beep both listed, Tone's row is at position 1.
 */
package com.rensavex.ringtonemp3.maker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import com.rensavex.ringtonemp3.maker.viewpager.ControlActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import hoststub.Host;
import unnamed.AudioItem;
import unnamed.HiddenAudioStore;
import unnamed.SettingsHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RowActionsTest extends HostTestBase {
    /**
     * Reads the four flags for the file's store row in that order, or returns null when the store
     * has no row for the path.
     */
    private int[] flags(File file) {
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"is_ringtone", "is_alarm", "is_notification", "is_music"}, "_data=?", new String[]{file.getPath()}, null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            return new int[]{c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3)};
        }
    }

    private static String storeId(String uri) {
        // The last segment of a store URI is the row id.
        return uri.substring(uri.lastIndexOf('/') + 1);
    }

    @Test
    public void setAsRingtoneFromTheMenu() throws Exception {
        File tone = listed("Tone.mp3", 2, "Tone");
        ControlActivity activity = startApp();
        openMenu(list(activity), 0).findViewById(R.id.dialog_set_ringtone).performClick();
        // Only is_ringtone is set, and the ringtone setting points at store id 1, Tone's row.
        assertEquals("[1, 0, 0, 0]", java.util.Arrays.toString(flags(tone)));
        assertEquals("1", storeId(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE)));
    }

    @Test
    public void setAsDialogSetsAlarmAndLeavesARowWithoutMatchAlone() throws Exception {
        File tone = listed("Tone.mp3", 2, "Tone");
        File beep = listed("Beep.mp3", 2, "Beep");
        ControlActivity activity = startApp();
        openMenu(list(activity), 1).findViewById(R.id.dialog_settings).performClick();
        Dialog setAs = ShadowDialog.getLatestDialog();
        // Row 1 is Tone here, so the alarm flag and the alarm setting land on Tone.
        setAs.findViewById(R.id.rad_button_alarm).performClick();
        setAs.findViewById(R.id.btn_ok).performClick();
        assertEquals("[0, 1, 0, 0]", java.util.Arrays.toString(flags(tone)));
        assertEquals("1", storeId(Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT)));

        // Beep's store row is removed while its list row stays; setting that row as ringtone must
        // then change nothing, so no store row appears and the ringtone setting stays unset.
        app.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{beep.getPath()});
        openMenu(list(activity), 0).findViewById(R.id.dialog_settings).performClick();
        setAs = ShadowDialog.getLatestDialog();
        setAs.findViewById(R.id.rad_button_ringtone).performClick();
        setAs.findViewById(R.id.btn_ok).performClick();
        assertNull(flags(beep));
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void deleteAsksFirstAndCancelKeepsTheFile() throws Exception {
        File tone = listed("Tone.mp3", 2, "Tone");
        File beep = listed("Beep.mp3", 2, "Beep");
        ControlActivity activity = startApp();
        ListView list = list(activity);
        openMenu(list, 1).findViewById(R.id.dialog_delete).performClick();
        // Cancel keeps the file; row 1 is Tone.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        assertTrue(tone.exists());
        openMenu(list, 1).findViewById(R.id.dialog_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertFalse(tone.exists());
        // Confirming removes both the file and its store row, and the list then shows only Beep.
        assertNull(flags(tone));
        assertTrue(beep.exists());
        assertEquals(Collections.singletonList("Beep"), titles(list));
    }

    @Test
    public void deleteTouchesOnlyTheRowsOwnEntryAndAFailureKeepsTheScreen() throws Exception {
        File tone = listed("Tone.mp3", 2, "Tone");
        for (String name : new String[]{"A", "B"}) {
            File hidden = audio(".secret/" + name + ".mp3", 2);
            // Two hidden-store entries in a dot folder, listed after Tone.
            HiddenAudioStore.getInstance(app).addItem(new AudioItem(0, hidden.getPath(), name, "", "", 0, 0, 0, 1, 1));
        }
        ControlActivity activity = startApp();
        ListView list = list(activity);
        // B's row id is its index in the hidden store, 1, which is also Tone's store id.
        openMenu(list, 2).findViewById(R.id.dialog_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        // Tone's store row survives, so the delete used B's own entry and not the shared id.
        assertNotNull(flags(tone));
        assertEquals(Arrays.asList("Tone", "A"), titles(list));

        // With Tone's file removed first, its delete fails; closing the error alert must leave the
        // screen open.
        assertTrue(tone.delete());
        openMenu(list, 0).findViewById(R.id.dialog_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The file could not be deleted.", shadowOf(error).getMessage().toString());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void shareSendsTheRowsStoreUri() throws Exception {
        listed("Tone.mp3", 2, "Tone");
        ControlActivity activity = startApp();
        openMenu(list(activity), 0).findViewById(R.id.dialog_share).performClick();
        Intent chooser = nextStarted(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the SEND intent as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/mpeg", send.getType());
        // The stream is the internal media URI ending in the row's store id.
        assertEquals(Uri.parse("content://media/internal/audio/media/1"), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void detailsShowTitleFormatSizeAndPath() throws Exception {
        File tone = listed("Tone.mp3", 2, "Tone");
        ControlActivity activity = startApp();
        openMenu(list(activity), 0).findViewById(R.id.dialog_info).performClick();
        View details = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Title: Tone", text(details, R.id.name_file));
        assertEquals("Format: MP3", text(details, R.id.type_file));
        // Size is shown in megabytes to two decimals, 1048576 bytes to the M.
        assertEquals(String.format("Size: %.2f M", tone.length() / 1048576.0), text(details, R.id.size_file));
        assertEquals("Path: " + tone.getPath(), text(details, R.id.path_file));
    }

    @Test
    public void editChooserOpensEitherEditor() throws Exception {
        File tone = listed("Tone.mp3", 2, "Tone");
        ControlActivity activity = startApp();
        // The row's edit button and the menu's edit entry both open the chooser, where tv_rapid
        // picks the quick editor and tv_interface the full one.
        rows(list(activity)).get(0).findViewById(R.id.row_edit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_rapid).performClick();
        Intent quick = nextStarted(activity);
        assertEquals(EditSimpleActivity.class.getName(), quick.getComponent().getClassName());
        assertEquals(tone.getPath(), quick.getData().toString());
        openMenu(list(activity), 0).findViewById(R.id.dialog_edit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_interface).performClick();
        Intent full = nextStarted(activity);
        assertEquals(RingtoneEditActivity.class.getName(), full.getComponent().getClassName());
        assertEquals(tone.getPath(), full.getData().toString());
    }

    @Test
    public void feedbackIsAskedAfterAnEditorUntilSent() throws Exception {
        listed("Tone.mp3", 2, "Tone");
        ControlActivity activity = startApp();
        rows(list(activity)).get(0).findViewById(R.id.row_edit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_rapid).performClick();
        // Pausing and resuming the controller acts as the return from the editor, after which the
        // feedback prompt shows.
        controller.pause().resume();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button starts a SENDTO intent, and the sent flag is polled for since it is
        // recorded asynchronously.
        Host.runUntil(() -> SettingsHelper.isFeedbackSent(app));
        assertEquals(Intent.ACTION_SENDTO, nextStarted(activity).getAction());
        rows(list(activity)).get(0).findViewById(R.id.row_edit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_rapid).performClick();
        controller.pause().resume();
        // Once feedback is sent, the latest alert is still the old prompt, so no new one was
        // shown.
        assertEquals(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }
}
