/*
 * Exercises the full waveform editor on real audio: opening MP3, WAV and M4A files and refusing a
 * file that is not audio, moving the selection with step buttons, marker drags, zoom and the trim
 * and middle modes, and playing the selection. Small helpers read the info and result text views,
 * send single touch events at a given x, and check through reflection and the media player shadow
 * whether the private player is prepared. Marker positions are waveform pixels, so expected values
 * are built with secondsToPixels and pixelsToMillisecs rather than fixed numbers.
 */
package com.rensavex.ringtonemp3.maker;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import hoststub.Host;
import unnamed.FileUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FullEditorTest extends HostTestBase {
    private static String info(RingtoneEditActivity editor) {
        return ((TextView) editor.findViewById(R.id.info)).getText().toString();
    }

    private static int result(RingtoneEditActivity editor) {
        return Integer.parseInt(((TextView) editor.findViewById(R.id.tv_time_result)).getText().toString());
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Only x varies; y is fixed at 10, and the down time and event time are both now.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 10, 0));
    }

    private static boolean prepared(RingtoneEditActivity editor) {
        try {
            MediaPlayer player = field(editor, "mPlayer");
            // A null player means preparation has not begun; only the PREPARED state counts as
            // ready.
            return player != null && shadowOf(player).getState() == ShadowMediaPlayer.State.PREPARED;
        } catch (ReflectiveOperationException e) {
            // Reflection failures are rethrown unchecked so callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    @Test
    public void opensMp3AndWavAndRefusesWhatIsNotAudio() throws Exception {
        RingtoneEditActivity mp3 = openEditor(RingtoneEditActivity.class, audio("Tone.mp3", 3));
        assertTrue(info(mp3), info(mp3).matches("MP3, 44100 Hz, \\d+ kbps, 3\\.\\d seconds"));
        RingtoneEditActivity wav = openEditor(RingtoneEditActivity.class, audio("Beep.wav", 2));
        // 706 kbps is 44100 samples per second at 16 bits in one channel, 705.6 rounded up.
        assertEquals("WAV, 44100 Hz, 706 kbps, 2.0 seconds", info(wav));

        File text = new File(storage, "notes.mp3");
        Files.write(text.toPath(), "no audio in here".getBytes());
        // An unreadable file gets an error alert instead of a waveform; openEditor returns once
        // the progress dialog is no longer the latest alert.
        openEditor(RingtoneEditActivity.class, text);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The file could not be read.", shadowOf(error).getMessage().toString());
    }

    @Test
    public void m4aOpensThroughTheDecodedWav() throws Exception {
        RingtoneEditActivity editor = openEditor(RingtoneEditActivity.class, audio("Tone.m4a", 2));
        // An M4A is decoded to a WAV before opening, so the info line reports WAV.
        assertTrue(info(editor), info(editor).matches("WAV, 44100 Hz, 706 kbps, 2\\.\\d seconds"));
        // The decoded file must be larger than 44100 × 2 × 2 bytes, the PCM size of two seconds of
        // 16-bit samples in one channel.
        assertTrue(new File(FileUtils.tempPath).length() > 44100 * 2 * 2);
    }

    /** At 8192 Hz a wav frame is 1/8 s, so one second is 8 pixels at the start zoom. */
    @Test
    public void stepsDragsZoomAndModesMoveTheSelection() throws Exception {
        RingtoneEditActivity editor = openEditor(RingtoneEditActivity.class, audio("Long.wav", 40, 8192));
        WaveformView waveform = editor.findViewById(R.id.waveform);
        // The default selection is 15 seconds long.
        assertEquals(15, result(editor));
        editor.findViewById(R.id.start_right_2).performClick();
        // The start moves right 2 s, so 15 - 2 = 13; the end then moves left 8 s, 13 - 8 = 5.
        assertEquals(13, result(editor));
        editor.findViewById(R.id.end_left_8).performClick();
        assertEquals(5, result(editor));
        // The start passing the end pushes the end 5 s past it.
        editor.findViewById(R.id.start_right_8).performClick();
        // The start at 2 + 8 = 10 s passes the end at 7 s, so the end goes to 15 s and the length
        // stays 5.
        assertEquals(5, result(editor));
        assertEquals(waveform.secondsToPixels(10), (int) field(editor, "mStartPos"));
        editor.findViewById(R.id.end_right_30).performClick();
        editor.findViewById(R.id.end_right_30).performClick();
        // Two 30 s steps would run past 40 s, so the end stops at maxPos.
        assertEquals(waveform.maxPos(), (int) field(editor, "mEndPos"));

        // Dragging the start marker moves both markers; the end is clamped at the end of the file.
        MarkerView start = editor.findViewById(R.id.startmarker);
        int oneSecond = waveform.secondsToPixels(1);
        touch(start, MotionEvent.ACTION_DOWN, 100);
        touch(start, MotionEvent.ACTION_MOVE, 100 - 2 * oneSecond);
        touch(start, MotionEvent.ACTION_UP, 100 - 2 * oneSecond);
        // A 2-second drag to the left takes the start from 10 s to 8 s and the end from maxPos to
        // 38 s, giving 38 - 8 = 30 seconds.
        assertEquals(waveform.secondsToPixels(10) - 2 * oneSecond, (int) field(editor, "mStartPos"));
        assertEquals(waveform.maxPos() - 2 * oneSecond, (int) field(editor, "mEndPos"));
        int selected = result(editor);
        assertEquals(30, selected);

        editor.findViewById(R.id.zoom_in).performClick();
        // Zoom changes pixels per second, so the start is checked at 8 s on the new scale, while
        // the length in seconds stays the same.
        assertEquals(waveform.secondsToPixels(8), (int) field(editor, "mStartPos"));
        assertEquals(selected, result(editor));
        editor.findViewById(R.id.zoom_out).performClick();
        editor.findViewById(R.id.zoom_out).performClick();
        // After one zoom in and two zoom outs, no further zoom out is possible, and the length is
        // unchanged.
        assertFalse(waveform.canZoomOut());
        assertEquals(selected, result(editor));

        editor.findViewById(R.id.tv_middle).performClick();
        // Middle mode reports what lies outside the selection, 40 - 30 = 10; trim mode returns to
        // the selection length.
        assertEquals(40 - selected, result(editor));
        editor.findViewById(R.id.tv_trim).performClick();
        assertEquals(selected, result(editor));
    }

    @Test
    public void playSelectionStopsAtTheEndMarkerAndTapPlaysFromThere() throws Exception {
        RingtoneEditActivity editor = openEditor(RingtoneEditActivity.class, audio("Long.wav", 40, 8192));
        WaveformView waveform = editor.findViewById(R.id.waveform);
        editor.findViewById(R.id.check_play_selected).performClick();
        // playSelectedOnly is a static flag that the base class resets before each test.
        assertTrue(FileUtils.playSelectedOnly);
        editor.findViewById(R.id.start_right_2).performClick();
        editor.findViewById(R.id.end_left_8).performClick();
        // The editor prepares its player on a thread of its own; play waits for it.
        Host.runUntil(() -> prepared(editor));
        editor.findViewById(R.id.play).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayer player = field(editor, "mPlayer");
        assertTrue(player.isPlaying());
        // Playback starts at the start marker, 2 s (the start moved right 2 s; the end sits at 15
        // - 8 = 7 s).
        assertEquals(2000, player.getCurrentPosition(), 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(player.isPlaying());
        // After 6 s of simulated time, playback has paused at the end marker, 7000 ms, within 150
        // ms.
        assertEquals(7000, player.getCurrentPosition(), 150);

        float x = waveform.secondsToPixels(4);
        // A tap on the waveform at 4 s seeks there and starts playing.
        touch(waveform, MotionEvent.ACTION_DOWN, x);
        touch(waveform, MotionEvent.ACTION_UP, x);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        assertEquals(waveform.pixelsToMillisecs((int) x), player.getCurrentPosition(), 50);
    }
}
