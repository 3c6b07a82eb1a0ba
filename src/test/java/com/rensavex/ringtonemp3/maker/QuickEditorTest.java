/*
 * Tests the quick editor, which shows a three-thumb slider over the file and trims or cuts it with
 * ffmpeg. Thumb 0 holds the start and thumb 2 the end, in whole seconds; step buttons move them,
 * and the result label shows the selected or the remaining length. Saving goes through the name
 * dialog and ends with the editor finishing. The written file is then measured with ffprobe and
 * looked up in the media store and the app's audio library.
 */
package com.rensavex.ringtonemp3.maker;

import android.app.Activity;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;

import hoststub.Host;
import io.apptik.widget.MultiSlider;
import unnamed.AudioLibrary;
import unnamed.FileUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class QuickEditorTest extends HostTestBase {
    private static String shown(Activity editor, int id) {
        // The text is trimmed so spacing around the number does not affect comparisons.
        return ((TextView) editor.findViewById(id)).getText().toString().trim();
    }

    private static void click(Activity editor, int... ids) {
        for (int id : ids) {
            editor.findViewById(id).performClick();
        }
    }

    private static double seconds(File file) throws IOException {
        // ffprobe prints only the duration in seconds, with no key or section name, and that text
        // is parsed as a double.
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of",
                "default=nw=1:nk=1", file.getPath()).start();
        try (InputStream in = probe.getInputStream()) {
            // Reads standard output until ffprobe closes it.
            return Double.parseDouble(new String(in.readAllBytes()).trim());
        }
    }

    @Test
    public void opensAndStepsWithinTheLength() throws Exception {
        EditSimpleActivity editor = openEditor(EditSimpleActivity.class, audio("Song.mp3", 20));
        MultiSlider slider = editor.findViewById(R.id.multiSlider);
        assertEquals("Song.mp3", shown(editor, R.id.audio_name));
        assertEquals("20", shown(editor, R.id.textMax1));
        assertEquals(20, slider.getThumb(2).getValue());
        click(editor, R.id.start_left_05);
        // Stepping the start 0.5 s left from 0 keeps it at 0.
        assertEquals(0, slider.getThumb(0).getValue());
        click(editor, R.id.start_right_8, R.id.end_right_2);
        // The start is at 8; the end stays at 20 because +2 would pass the length, so 20 - 8 = 12.
        assertEquals("12", shown(editor, R.id.tv_time_result));
        assertEquals(20, slider.getThumb(2).getValue());
        // The end passing the start pulls the start to 5 s before it, not below 0.
        click(editor, R.id.end_left_30);
        // The end at 20 - 30 is clamped to 0, and the start goes to 0 with it.
        assertEquals(0, slider.getThumb(0).getValue());
        assertEquals(0, slider.getThumb(2).getValue());
        // The start passing the end pushes the end to 5 s after it.
        click(editor, R.id.start_right_8);
        // The start at 0 + 8 = 8 passes the end at 0, so the end moves to 8 + 5 = 13.
        assertEquals(13, slider.getThumb(2).getValue());
        assertEquals("5", shown(editor, R.id.tv_time_result));
        click(editor, R.id.tv_middle);
        // Middle mode shows the length outside the selection, 20 - 5 = 15.
        assertEquals("15", shown(editor, R.id.tv_time_result));
        click(editor, R.id.tv_trim);
        assertEquals("5", shown(editor, R.id.tv_time_result));
    }

    @Test
    public void trimSaveWritesTheSelectionAsMusic() throws Exception {
        EditSimpleActivity editor = openEditor(EditSimpleActivity.class, audio("Song.mp3", 20));
        // The start goes to 2 and the end to 20 - 8 - 8 = 4, a 2 s selection.
        click(editor, R.id.start_right_2, R.id.end_left_8, R.id.end_left_8);
        save(editor, "Clip", 0);
        // The save runs asynchronously, and the editor finishes when it completes.
        Host.runUntil(editor::isFinishing);
        // Type 0 in the spinner saves into the music folder under the ringtone directory.
        File saved = new File(FileUtils.getRingtoneDir(), "music/Clip.mp3");
        assertEquals(2.0, seconds(saved), 0.1);
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.IS_MUSIC}, "_data=?", new String[]{saved.getPath()}, null)) {
            assertTrue(c.moveToFirst());
            // The saved file is in the media store with is_music set to 1.
            assertEquals(1, c.getInt(0));
        }
        // The newest save is first in the app's audio library.
        assertEquals(saved.getPath(), AudioLibrary.getInstance(app).getItems().get(0).getPath());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
    }

    @Test
    public void cutSaveJoinsWhatIsLeftAndRemovesItsTempFiles() throws Exception {
        EditSimpleActivity editor = openEditor(EditSimpleActivity.class, audio("Song.mp3", 20));
        // Middle mode with the start at 8 and the end at 20 - 8 = 12 cuts out 4 s, leaving 16.
        click(editor, R.id.tv_middle, R.id.start_right_8, R.id.end_left_8);
        save(editor, "Cut", 0);
        Host.runUntil(editor::isFinishing);
        assertEquals(20 - 4, seconds(new File(FileUtils.getRingtoneDir(), "music/Cut.mp3")), 0.15);
        // The two pieces made for the join are removed after saving.
        assertFalse(new File(storage, "ReRingtoneEditor/tempFirst.mp3").exists());
        assertFalse(new File(storage, "ReRingtoneEditor/tempSecond.mp3").exists());
    }

    @Test
    public void previewPlaysTheSelectionInTrimMode() throws Exception {
        EditSimpleActivity editor = openEditor(EditSimpleActivity.class, audio("Song.mp3", 20));
        click(editor, R.id.start_right_2, R.id.end_left_8, R.id.end_left_8);
        click(editor, R.id.play);
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayer player = field(editor, "mediaPlayer");
        assertTrue(player.isPlaying());
        // The preview starts at the start marker, 2 s, and after 3 s of simulated time it has
        // paused at the end marker, 4 s.
        assertEquals(2000, player.getCurrentPosition());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(player.isPlaying());
        assertEquals(4000, player.getCurrentPosition(), 150);
        // Paused at the end, the preview loop stops; playing again starts it once more.
        Handler loop = field(editor, "playbackHandler");
        Runnable tick = field(editor, "progressRunnable");
        assertFalse(loop.hasCallbacks(tick));
        click(editor, R.id.play);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        assertTrue(loop.hasCallbacks(tick));
    }
}
