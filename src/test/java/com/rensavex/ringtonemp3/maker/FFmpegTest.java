/*
 * Checks the FFmpeg wrapper against real ffmpeg runs. One test has the full editor open an Opus
 * file, which reaches the editor only through a conversion to MP3. The other checks the callback
 * order of a failing run and the error dialog a failed save shows. Both need the ffmpeg tool on
 * the path, since the Opus input is made with it.
 */
package com.rensavex.ringtonemp3.maker;

import android.widget.TextView;

import com.rensavex.ringtonemp3.maker.opus.ExecuteBinaryResponseHandler;
import com.rensavex.ringtonemp3.maker.opus.FFmpeg;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import hoststub.Host;
import unnamed.FileUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FFmpegTest extends HostTestBase {
    @Test
    public void opusIsConvertedToMp3AndOpened() throws Exception {
        File opus = new File(storage, "Voice.opus");
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=duration=2", "-c:a", "libopus", opus.getPath());
        RingtoneEditActivity editor = openEditor(RingtoneEditActivity.class, opus);
        String info = ((TextView) editor.findViewById(R.id.info)).getText().toString();
        // Opus decodes at 48000 Hz, so the converted MP3 keeps that rate rather than the 44100 Hz
        // of the other test tones.
        assertTrue(info, info.matches("MP3, 48000 Hz, \\d+ kbps, 2\\.\\d seconds"));
        // The conversion output is left at FileUtils.convertedPath after opening.
        assertTrue(new File(FileUtils.convertedPath).length() > 0);
    }

    @Test
    public void aFailingRunReportsFailureThenFinish() throws Exception {
        List<String> calls = new ArrayList<>();
        FFmpeg.getInstance(app).execute(new String[]{"-i", new File(storage, "missing.mp3").getPath(), "out.mp3"},
                new ExecuteBinaryResponseHandler() {
                    @Override
                    public void onStart() {
                        calls.add("start");
                    }

                    @Override
                    public void onFailure(String output) {
                        // Failure text other than the missing-file message is recorded as it is,
                        // so a mismatch shows it in the list comparison below.
                        calls.add(output.contains("No such file") ? "failure" : output);
                    }

                    @Override
                    public void onSuccess(String output) {
                        calls.add("success");
                    }

                    @Override
                    public void onFinish() {
                        calls.add("finish");
                    }
                });
        Host.runUntil(() -> calls.contains("finish"));
        // A failing run must not reach onSuccess, and the order must be start, failure, finish.
        assertEquals(List.of("start", "failure", "finish"), calls);

        File song = audio("Song.mp3", 5);
        EditSimpleActivity editor = openEditor(EditSimpleActivity.class, song);
        // With the source deleted after the editor opened, the save's ffmpeg run fails, and that
        // must surface as the write error dialog.
        assertTrue(song.delete());
        save(editor, "Lost", 0);
        // The save runs in the background, so the test polls for the dialog and its message.
        Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "The file could not be written.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }
}
