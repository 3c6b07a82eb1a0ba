/*
 * Tests SoundFile's parsing and writing on real files. It covers MP3 frame scanning past an ID3v2
 * tag and stray bytes, WAV segments written and read back through SoundFile.load, refusal of
 * unreadable input, and cancellation through the progress listener. Expected values come from
 * parsing a clean copy of the same audio, or from the WAV layout of a 44-byte header followed by
 * 16-bit samples.
 */
package unnamed;

import com.rensavex.ringtonemp3.maker.HostTestBase;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SoundFileTest extends HostTestBase {
    /**
     * Joins the arrays in order into one new array, sized by a first pass over their lengths.
     */
    private static byte[] concat(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        ByteBuffer all = ByteBuffer.allocate(length);
        for (byte[] part : parts) {
            all.put(part);
        }
        return all.array();
    }

    @Test
    public void mp3FramesSkipTheTagAndStrayBytesAndCarryTheirGain() throws Exception {
        File plain = audio("plain.mp3", 2);
        SoundFile clean = SoundFile.create(plain.getPath(), null, "mp3");
        byte[] frames = Files.readAllBytes(plain.toPath());
        // An ID3v2 tag of 20 bytes, then stray bytes that look like a sync word.
        byte[] tag = {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 10, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        File tagged = new File(storage, "tagged.mp3");
        // The tagged file is the tag, four stray bytes and then the clean file's bytes, so every
        // frame should shift by 20 + 4 = 24 bytes.
        Files.write(tagged.toPath(), concat(tag, new byte[]{(byte) 0xff, (byte) 0xfb, 0, 0}, frames));
        SoundFile sound = SoundFile.create(tagged.getPath(), null, "mp3");
        assertEquals(clean.getNumFrames(), sound.getNumFrames());
        assertEquals(24 + clean.getFrameOffset(0), sound.getFrameOffset(0));
        // The gains must match frame for frame, which shows the stray bytes were not counted as an
        // extra frame.
        assertArrayEquals(clean.getFrameGains(), sound.getFrameGains());
        assertEquals(1152, sound.getSamplesPerFrame());
        // The tone's frames are alike, but its gain is not zero.
        assertTrue(sound.getFrameGains()[sound.getNumFrames() / 2] > 100);
        // The offset one past the last frame is the file's end, so the offsets bound every frame,
        // the last included.
        assertEquals(Files.size(tagged.toPath()), sound.getFrameOffset(sound.getNumFrames()));
    }

    @Test
    public void writtenSegmentsReadBack() throws Exception {
        File wav = audio("tone.wav", 3, 8192);
        SoundFile sound = SoundFile.create(wav.getPath(), null, "wav");
        // 3 s at 8192 Hz split into 24 frames gives 1024 samples per frame.
        assertEquals(24, sound.getNumFrames());
        File out = new File(storage, "out.wav");
        // The output is expected to hold frames 0 to 3 and 20 to 23; only four frames exist from
        // frame 20 on.
        sound.writeSegments(out, 0, 4, 20, 10);
        SoundFile written = SoundFile.load(out.getPath(), null);
        assertEquals(8, written.getNumFrames());
        // Eight frames of 1024 16-bit samples: 44 + 16,384 = 16,428 bytes.
        assertEquals(44 + 8 * 1024 * 2, out.length());
        byte[] source = Files.readAllBytes(wav.toPath());
        byte[] expected = concat(Arrays.copyOfRange(source, sound.getFrameOffset(0), sound.getFrameOffset(4)),
                Arrays.copyOfRange(source, sound.getFrameOffset(20), sound.getFrameOffset(24)));
        assertArrayEquals(expected, Arrays.copyOfRange(Files.readAllBytes(out.toPath()), 44, (int) out.length()));
        // Bytes 24 to 27 of a WAV header hold the sample rate, little-endian.
        assertEquals(8192, ByteBuffer.wrap(Files.readAllBytes(out.toPath())).order(ByteOrder.LITTLE_ENDIAN).getInt(24));
    }

    @Test
    public void whatCannotBeReadIsRefused() throws Exception {
        File text = new File(storage, "text.wav");
        // A RIFF/WAVE start with no usable chunks after it must throw rather than yield an empty
        // sound.
        Files.write(text.toPath(), "RIFF....WAVEnot really".getBytes());
        try {
            SoundFile.create(text.getPath(), null, "wav");
            fail();
        } catch (IOException expected) {
        }
        File float32 = new File(storage, "float.wav");
        // 32-bit float samples are refused with an IOException too.
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=duration=1", "-c:a", "pcm_f32le", float32.getPath());
        try {
            SoundFile.create(float32.getPath(), null, "wav");
            fail();
        } catch (IOException expected) {
        }
        // For "flac", create answers null instead of throwing.
        assertNull(SoundFile.create(text.getPath(), null, "flac"));
        File empty = new File(storage, "empty.mp3");
        Files.write(empty.toPath(), new byte[0]);
        try {
            // An empty file fails in load.
            SoundFile.load(empty.getPath(), null);
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void aListenerThatAnswersFalseStopsTheLoad() throws Exception {
        File wav = audio("long.wav", 30, 8192);
        // A listener that answers false stops the load: no frames are kept, yet create still
        // returns an object rather than null.
        SoundFile sound = SoundFile.create(wav.getPath(), fraction -> false, "wav");
        assertEquals(0, sound.getNumFrames());
    }
}
