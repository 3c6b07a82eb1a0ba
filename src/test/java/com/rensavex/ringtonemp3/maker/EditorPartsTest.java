/*
 * Tests two editor pieces. The first is key handling on the full editor's start marker, read back
 * through reflection on the editor's private position fields. The second is the FFmpeg wrapper's
 * callback stream for a real encode, which runs asynchronously, so the test polls until onFinish
 * and then checks the callback order and each progress line collected.
 */
package com.rensavex.ringtonemp3.maker;

import android.view.KeyEvent;

import com.rensavex.ringtonemp3.maker.opus.ExecuteBinaryResponseHandler;
import com.rensavex.ringtonemp3.maker.opus.FFmpeg;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import hoststub.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class EditorPartsTest extends HostTestBase {
    @Test
    public void heldKeysNudgeTheMarkerFaster() throws Exception {
        RingtoneEditActivity editor = openEditor(RingtoneEditActivity.class, audio("Long.wav", 40, 8192));
        MarkerView start = editor.findViewById(R.id.startmarker);
        // With repeat count 0 the start moves one pixel, from 0 to 1.
        start.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 0));
        assertEquals(1, (int) field(editor, "mStartPos"));
        // The same key held, with repeat count 4, makes a bigger step and lands at 4 rather than
        // 2.
        start.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 4));
        assertEquals(4, (int) field(editor, "mStartPos"));
        // The end follows the start and keeps a gap of 120 pixels, the 15-second default at 8
        // pixels per second.
        assertEquals(120 + 4, (int) field(editor, "mEndPos"));
        start.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 0));
        assertEquals(3, (int) field(editor, "mStartPos"));
        // mKeyDown is true while a key is held and clears on ACTION_UP.
        assertTrue(field(editor, "mKeyDown"));
        start.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT, 0));
        assertEquals(false, field(editor, "mKeyDown"));
    }

    @Test
    public void ffmpegProgressLinesArriveOneByOne() throws Exception {
        List<String> lines = new ArrayList<>();
        List<String> ends = new ArrayList<>();
        File out = new File(storage, "out.mp3");
        FFmpeg.getInstance(app).execute(new String[]{"-f", "lavfi", "-i", "sine=duration=3", "-stats", out.getPath()},
                new ExecuteBinaryResponseHandler() {
                    @Override
                    public void onProgress(String line) {
                        lines.add(line);
                    }

                    @Override
                    public void onSuccess(String output) {
                        ends.add("success");
                    }

                    @Override
                    public void onFinish() {
                        ends.add("finish");
                    }
                });
        // execute returns before the run ends, so the test polls until onFinish has arrived.
        Host.runUntil(() -> ends.contains("finish"));
        assertEquals(List.of("success", "finish"), ends);
        assertTrue(out.length() > 0);
        boolean progress = false;
        for (String line : lines) {
            // -stats rewrites its status line with carriage returns, so each reported line must
            // arrive split on both \r and \n, and never empty.
            assertTrue(line, !line.contains("\r") && !line.contains("\n") && !line.isEmpty());
            // At least one line must be a status line reporting the full 3 seconds encoded.
            progress |= line.startsWith("size=") && line.contains("time=00:00:03");
        }
        assertTrue(lines.toString(), progress);
    }
}
