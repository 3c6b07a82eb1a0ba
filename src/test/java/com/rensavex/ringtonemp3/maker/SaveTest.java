/*
 * Drives the ringtone editor end to end under Robolectric. Each test opens a file made by audio()
 * in RingtoneEditActivity and saves a selection. It waits with Host.runUntil for the dialog that
 * follows, then checks the written file, its media store row and the AudioLibrary, and finally the
 * system setting chosen from that dialog. The order matters: the dialog must be showing before it
 * is clicked, and the editor must be finishing before the setting is read.
 */
package com.rensavex.ringtonemp3.maker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import hoststub.Host;
import unnamed.AudioItem;
import unnamed.AudioLibrary;
import unnamed.ChooseActionDialog;
import unnamed.FileUtils;
import unnamed.SoundFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SaveTest extends HostTestBase {
    /**
     * Finds the media store row whose _data is the file's path, asserts that it exists and that
     * the given flag column is 1, and builds a URI from its _id. The media store answers the
     * internal and external audio paths from one table, so the id read through the external URI
     * also names the row under the internal path that the settings are compared with.
     */
    private String storeUri(File file, String flag) {
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id", flag}, "_data=?", new String[]{file.getPath()}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(1));
            return "content://media/internal/audio/media/" + c.getLong(0);
        }
    }

    @Test
    public void keepModeSavesTheSelectedFramesAsARingtone() throws Exception {
        File source = audio("Song.mp3", 20);
        RingtoneEditActivity editor = openEditor(RingtoneEditActivity.class, source);
        WaveformView waveform = editor.findViewById(R.id.waveform);
        save(editor, "My Tone!", 3);
        Host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof ChooseActionDialog);

        // The space and the "!" in "My Tone!" are dropped from the file name, and ringtones get
        // their own folder.
        File saved = new File(FileUtils.getRingtoneDir(), "ringtones/MyTone.mp3");
        SoundFile original = SoundFile.create(source.getPath(), null, "mp3");
        // end is the frame index that 15 s maps to on the waveform. The saved file must be a
        // byte-for-byte copy of the source's MP3 frames from frame 0 up to that frame, with no
        // re-encoding.
        int end = waveform.secondsToFrames(15);
        byte[] bytes = Files.readAllBytes(source.toPath());
        assertArrayEquals(Arrays.copyOfRange(bytes, original.getFrameOffset(0), original.getFrameOffset(end)),
                Files.readAllBytes(saved.toPath()));
        String uri = storeUri(saved, "is_ringtone");
        // The saved file is expected as the library's first entry, carrying the ringtone flag.
        AudioItem record = AudioLibrary.getInstance(app).getItems().get(0);
        assertEquals(saved.getPath(), record.getPath());
        assertEquals(1, record.getRingtoneFlag());

        // Make-default finishes the editor; only after that is the system ringtone compared with
        // the store URI.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_make_default).performClick();
        Host.runUntil(editor::isFinishing);
        assertEquals(uri, Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void removeModeSavesTheRestAsANotification() throws Exception {
        File source = audio("Song.wav", 20, 8192);
        RingtoneEditActivity editor = openEditor(RingtoneEditActivity.class, source);
        // After these clicks the test expects the saved file to hold the audio outside the
        // selection.
        editor.findViewById(R.id.tv_middle).performClick();
        editor.findViewById(R.id.start_right_2).performClick();
        save(editor, "Ping", 2);
        // Waits for the notification prompt itself, not just any alert dialog, so the positive
        // button clicked later belongs to that prompt.
        Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "Make this the default notification sound?".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));

        File saved = new File(FileUtils.getRingtoneDir(), "notifications/Ping.wav");
        // 20 s of 16-bit mono at 8192 Hz, less the 2 to 15 s selection.
        assertEquals((20 - 13) * 8192 * 2, saved.length() - 44);
        String uri = storeUri(saved, "is_notification");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.runUntil(editor::isFinishing);
        assertEquals(uri, Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
    }

    @Test
    public void aSelectionShorterThanAFrameIsTooSmall() throws Exception {
        RingtoneEditActivity editor = openEditor(RingtoneEditActivity.class, audio("Song.mp3", 20));
        // The test expects this click to leave a selection shorter than one frame.
        editor.findViewById(R.id.end_left_30).performClick();
        save(editor, "Empty", 0);
        // The progress dialog gives way to an error alert; waiting for any non-progress alert
        // keeps the message from being read too early.
        Host.runUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        assertEquals("The selection is too short to save.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        File saved = new File(FileUtils.getRingtoneDir(), "music/Empty.mp3");
        // File.length is 0 both for a missing file and an empty one, so either outcome passes.
        assertEquals(0, saved.length());
        assertTrue(AudioLibrary.getInstance(app).getItems().isEmpty());
        Dialog latest = ShadowDialog.getLatestDialog();
        // After the refusal, no save-action dialog may appear.
        assertFalse(latest instanceof ChooseActionDialog);
    }
}
