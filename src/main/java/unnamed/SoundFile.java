/*
 * Turns a sound file into frames, each a byte range plus a level, and writes chosen frame ranges
 * back out. create picks a reader from the given or detected format. readMp3 and readWav set the
 * format fields and fill the parallel frame arrays through setFrames. writeSegments later seeks
 * into the source through one lazily opened RandomAccessFile, guarded by the same lock as close,
 * so the source file has to stay in place until saving is done. An m4a is first decoded by
 * decodeToWav and then read as the wav it produced.
 */
package unnamed;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The editor's reader and writer of sound files. An mp3 is cut into its MPEG audio frames, each
 * with its level taken from the frame's global gain, without decoding. A wav (16-bit PCM) is cut
 * into frames of SAMPLES_PER_WAV_FRAME samples, each with its peak as level. Writing copies whole
 * frames into a playable file of the same type. An m4a is decoded to a wav at FileUtils.tempPath
 * first.
 */
public class SoundFile {
    /**
     * A stop keeps whatever was read so far instead of raising an error.
     */
    public interface ProgressListener {
        /**
         * Answers false to stop the load.
         */
        boolean reportProgress(double fractionComplete);
    }

    /**
     * Counted in sample frames across all channels, so a wav frame is 1024 × blockAlign bytes,
     * e.g. 4096 for 16-bit stereo.
     */
    private static final int SAMPLES_PER_WAV_FRAME = 1024;
    /**
     * Layer III bitrates in kbps by the header's 4-bit index; the 0 at indexes 0 and 15 marks the
     * free and invalid entries that mp3FrameLength rejects.
     */
    private static final int[] MPEG1_BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
    private static final int[] MPEG2_BITRATES = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};
    /**
     * Rows follow the header's 2-bit version field (0 MPEG 2.5, 1 reserved, 2 MPEG 2, 3 MPEG 1),
     * columns its 2-bit rate index.
     */
    private static final int[][] SAMPLE_RATES = {{11025, 12000, 8000}, {0, 0, 0}, {22050, 24000, 16000}, {44100, 48000, 32000}};

    private final File file;
    private final String filetype;
    private int sampleRate;
    private int channels;
    private int samplesPerFrame;
    private int numFrames;
    /**
     * frameOffsets, frameLengths and frameGains are parallel, each numFrames long, and replaced
     * together by setFrames.
     */
    private int[] frameOffsets = new int[0];
    private int[] frameLengths = new int[0];
    private int[] frameGains = new int[0];
    private long audioBytes;
    /** Samples per channel in the frames read. */
    private long samples;
    private RandomAccessFile input;

    private SoundFile(String path, String filetype) {
        this.file = new File(path);
        this.filetype = filetype;
    }

    /**
     * Reads the file as the given format ("mp3", "wav" or "m4a"), or as what its name says when
     * the format is empty; null for a format it can't read.
     */
    public static SoundFile create(String path, ProgressListener listener, String format) throws IOException {
        // The type comes from the extension's MIME type and FormatDetector; a result other than
        // mp3, wav or m4a, "opus" included, reaches the default and gives null.
        if (format == null || format.isEmpty()) {
            format = FormatDetector.getAudioFormat(MimeTypeHelper.getMimeType(path), path);
        }
        switch (format) {
            case "mp3": {
                SoundFile sound = new SoundFile(path, "MP3");
                sound.readMp3(listener);
                return sound;
            }
            case "wav": {
                SoundFile sound = new SoundFile(path, "WAV");
                sound.readWav(listener);
                return sound;
            }
            case "m4a":
                // The returned object reads from the shared FileUtils.tempPath, which the next m4a
                // load writes over.
                decodeToWav(path, FileUtils.tempPath, listener);
                FileUtils.convertedToWav = true;
                return create(FileUtils.tempPath, listener, "wav");
            default:
                return null;
        }
    }

    /**
     * Reads back a file that was written; throws when it holds no audio frames.
     */
    public static SoundFile load(String path, ProgressListener listener) throws IOException {
        SoundFile sound = create(path, listener, "");
        // A wav whose data chunk is empty reads without error but with zero frames, which this
        // check turns into an IOException.
        if (sound == null || sound.numFrames == 0) {
            throw new IOException("No audio frames in " + path);
        }
        return sound;
    }

    public String getFiletype() {
        return filetype;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getSamplesPerFrame() {
        return samplesPerFrame;
    }

    public int getNumFrames() {
        return numFrames;
    }

    public int[] getFrameGains() {
        return frameGains;
    }

    public int getAvgBitrateKbps() {
        if (numFrames == 0 || sampleRate == 0) {
            return 0;
        }
        // Bits per second over the audio's length: an mp3 at 128 kbps and 44100 Hz averages 417.96
        // bytes per 1152-sample frame, and 417.96 × 8 × 44100 / 1152 / 1000 = 128.0, rounded by
        // the + 0.5.
        return (int) (audioBytes * 8 * sampleRate / (double) samples / 1000 + 0.5);
    }

    /**
     * The frame's byte offset in the file; past the last frame, the end of the audio data.
     */
    public int getFrameOffset(int frame) {
        if (numFrames == 0) {
            return 0;
        }
        // Gives the end of a selection that runs to the last frame; a negative frame maps to frame
        // 0.
        if (frame >= numFrames) {
            return frameOffsets[numFrames - 1] + frameLengths[numFrames - 1];
        }
        return frameOffsets[Math.max(frame, 0)];
    }

    public void writeSegment(File outFile, int startFrame, int numFrames) throws IOException {
        writeSegments(outFile, startFrame, numFrames, 0, 0);
    }

    /**
     * Writes the two frame ranges one after the other.
     */
    public void writeSegments(File outFile, int start1, int count1, int start2, int count2) throws IOException {
        // Clamping to 0..numFrames shrinks out-of-range ranges instead of throwing: start 90 and
        // count 20 on 100 frames become frames 90 to 99, and a negative count gives an empty
        // range.
        int[] starts = {clamp(start1), clamp(start2)};
        int[] ends = {clamp(start1 + count1), clamp(start2 + count2)};
        // The byte total is summed first because the wav header, written before the data, has to
        // state it.
        long bytes = 0;
        for (int r = 0; r < 2; r++) {
            for (int i = starts[r]; i < ends[r]; i++) {
                bytes += frameLengths[i];
            }
        }
        try (OutputStream out = new FileOutputStream(outFile)) {
            // Only a wav gets a new header; an mp3 is written as its frames alone, without
            // anything before its first frame, such as an ID3 tag.
            if (filetype.equals("WAV")) {
                out.write(wavHeader(bytes, sampleRate, channels));
            }
            // Grows to the largest frame seen and is reused for the rest.
            byte[] buffer = new byte[0];
            RandomAccessFile in = getInput();
            for (int r = 0; r < 2; r++) {
                for (int i = starts[r]; i < ends[r]; i++) {
                    if (buffer.length < frameLengths[i]) {
                        buffer = new byte[frameLengths[i]];
                    }
                    in.seek(frameOffsets[i]);
                    in.readFully(buffer, 0, frameLengths[i]);
                    out.write(buffer, 0, frameLengths[i]);
                }
            }
        }
    }

    /**
     * Writes both ranges joined.
     */
    public void writeCrossfade(File outFile, int start1, int count1, int start2, int count2) throws IOException {
        writeSegments(outFile, start1, count1, start2, count2);
    }

    /**
     * Closes the source file; a later write opens it again.
     */
    public synchronized void close() {
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            input = null;
        }
    }

    private synchronized RandomAccessFile getInput() throws IOException {
        if (input == null) {
            input = new RandomAccessFile(file, "r");
        }
        return input;
    }

    private int clamp(int frame) {
        return Math.max(0, Math.min(frame, numFrames));
    }

    private void setFrames(int count, int[] offsets, int[] lengths, int[] gains) {
        numFrames = count;
        // The copies trim readMp3's spare capacity to exactly count entries.
        frameOffsets = Arrays.copyOf(offsets, count);
        frameLengths = Arrays.copyOf(lengths, count);
        frameGains = Arrays.copyOf(gains, count);
        for (int i = 0; i < count; i++) {
            // Adds to audioBytes rather than setting it; each reader calls setFrames once per
            // object.
            audioBytes += lengths[i];
        }
    }

    private void readMp3(ProgressListener listener) throws IOException {
        // The whole file is held in memory and scanned there.
        byte[] data = Files.readAllBytes(file.toPath());
        int pos = 0;
        if (data.length > 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            // An ID3v2 size is four 7-bit bytes: 00 00 02 01 gives (2 << 7) | 1 = 257, so scanning
            // starts at 267; the footer flag in byte 5 adds 10 more.
            pos = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f));
            if ((data[5] & 0x10) != 0) {
                pos += 10;
            }
        }
        int capacity = 1024;
        int[] offsets = new int[capacity];
        int[] lengths = new int[capacity];
        int[] gains = new int[capacity];
        int count = 0;
        while (pos + 4 <= data.length) {
            int length = mp3FrameLength(data, pos);
            // A frame counts only when it fits and is followed by another frame or the end, so
            // stray sync bytes are skipped.
            if (length <= 0 || pos + length > data.length
                    || (pos + length + 4 <= data.length && mp3FrameLength(data, pos + length) <= 0 && count == 0)) {
                // Moves one byte on. Until the first frame is accepted, a header is also dropped
                // when the four bytes after it, if present, don't parse as a header.
                pos++;
                continue;
            }
            if (count == 0) {
                int version = (data[pos + 1] >> 3) & 3;
                sampleRate = SAMPLE_RATES[version][(data[pos + 2] >> 2) & 3];
                // Channel mode 3 is single channel; the other three modes are stereo variants.
                channels = ((data[pos + 3] >> 6) & 3) == 3 ? 1 : 2;
                // A layer III frame holds 1152 samples in MPEG 1 and 576 in MPEG 2 and 2.5.
                samplesPerFrame = version == 3 ? 1152 : 576;
            }
            if (count == capacity) {
                capacity *= 2;
                offsets = Arrays.copyOf(offsets, capacity);
                lengths = Arrays.copyOf(lengths, capacity);
                gains = Arrays.copyOf(gains, capacity);
            }
            offsets[count] = pos;
            lengths[count] = length;
            gains[count] = mp3GlobalGain(data, pos);
            count++;
            pos += length;
            // Reports every 256 frames; a false answer stops the scan with at least 256 frames
            // kept.
            if (listener != null && count % 256 == 0 && !listener.reportProgress((double) pos / data.length)) {
                break;
            }
        }
        if (count == 0) {
            throw new IOException("No MPEG audio frames in " + file);
        }
        setFrames(count, offsets, lengths, gains);
        // A per-channel sample count, as getAvgBitrateKbps expects.
        samples = (long) count * samplesPerFrame;
    }

    /**
     * The length of the MPEG layer III frame whose header starts at pos, or 0 when there is none.
     */
    private static int mp3FrameLength(byte[] data, int pos) {
        int b1 = data[pos + 1] & 0xff;
        int b2 = data[pos + 2] & 0xff;
        if ((data[pos] & 0xff) != 0xff || (b1 & 0xe0) != 0xe0) {
            return 0;
        }
        int version = (b1 >> 3) & 3;
        int layer = (b1 >> 1) & 3;
        int bitrateIndex = b2 >> 4;
        int rateIndex = (b2 >> 2) & 3;
        // Rejects the reserved version, layers other than III (bits 01), bitrate indexes 0 and 15
        // and the reserved rate index, so the lookups below stay in range and rate is never 0.
        if (version == 1 || layer != 1 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
            return 0;
        }
        int bitrate = (version == 3 ? MPEG1_BITRATES : MPEG2_BITRATES)[bitrateIndex];
        int rate = SAMPLE_RATES[version][rateIndex];
        int padding = (b2 >> 1) & 1;
        // Example: MPEG 1 at 128 kbps and 44100 Hz gives 144000 × 128 / 44100 = 417 by integer
        // division, plus the padding bit, so 417 or 418 bytes.
        return (version == 3 ? 144000 : 72000) * bitrate / rate + padding;
    }

    /**
     * The global gain of the frame's first granule and channel, read from its side information.
     */
    private static int mp3GlobalGain(byte[] data, int pos) {
        boolean mpeg1 = ((data[pos + 1] >> 3) & 3) == 3;
        boolean mono = ((data[pos + 3] >> 6) & 3) == 3;
        // Side information follows the 4-byte header, after a 2-byte CRC when the protection bit
        // is 0.
        int sideInfo = pos + 4 + ((data[pos + 1] & 1) == 0 ? 2 : 0);
        // Bits before global_gain: MPEG 1 has 9 main_data_begin, 5 or 3 private and 4 or 8 scfsi
        // bits, then 12 part2_3_length and 9 big_values, giving 39 (mono) or 41. MPEG 2 has 8
        // main_data_begin and 1 or 2 private bits, giving 30 or 31.
        int bit = mpeg1 ? (mono ? 39 : 41) : (mono ? 30 : 31);
        int value = 0;
        for (int i = 0; i < 8; i++, bit++) {
            int index = sideInfo + bit / 8;
            // Bytes past the end of the data read as zeros, so a truncated last frame still yields
            // a value from 0 to 255.
            int b = index < data.length ? data[index] & 0xff : 0;
            value = (value << 1) | ((b >> (7 - bit % 8)) & 1);
        }
        return value;
    }

    private void readWav(ProgressListener listener) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        if (data.length < 12 || buf.getInt(0) != 0x46464952 || buf.getInt(8) != 0x45564157) {
            throw new IOException("Not a RIFF WAVE file: " + file);
        }
        int blockAlign = 0;
        int dataOffset = -1;
        int dataLength = 0;
        int pos = 12;
        while (pos + 8 <= data.length) {
            int id = buf.getInt(pos);
            int size = buf.getInt(pos + 4);
            if (id == 0x20746d66) { // "fmt "
                // Offsets from the chunk start: format code at 8 (1 means PCM), channels at 10,
                // rate at 12, block align at 20, bits per sample at 22.
                if (buf.getShort(pos + 8) != 1 || buf.getShort(pos + 22) != 16) {
                    throw new IOException("Only 16-bit PCM wav is supported: " + file);
                }
                channels = buf.getShort(pos + 10);
                sampleRate = buf.getInt(pos + 12);
                blockAlign = buf.getShort(pos + 20);
            } else if (id == 0x61746164) { // "data"
                dataOffset = pos + 8;
                // The size is read as unsigned and cut to the bytes actually present, so a
                // truncated file still loads what it holds.
                dataLength = (int) Math.min(size & 0xffffffffL, data.length - dataOffset);
                break;
            }
            // Chunks are padded to even lengths, hence the extra byte after an odd size.
            pos += 8 + size + (size & 1);
        }
        // A data chunk that comes before any fmt chunk also ends here, since the loop stops at
        // data while blockAlign is still 0.
        if (blockAlign == 0 || dataOffset < 0) {
            throw new IOException("No PCM data in " + file);
        }
        samplesPerFrame = SAMPLES_PER_WAV_FRAME;
        int frameBytes = SAMPLES_PER_WAV_FRAME * blockAlign;
        // Rounds up so a partial tail becomes a shorter last frame: 10000 bytes with 4096-byte
        // frames give 3 frames, the last one 1808 bytes.
        int count = (dataLength + frameBytes - 1) / frameBytes;
        int[] offsets = new int[count];
        int[] lengths = new int[count];
        int[] gains = new int[count];
        for (int i = 0; i < count; i++) {
            offsets[i] = dataOffset + i * frameBytes;
            lengths[i] = Math.min(frameBytes, dataLength - i * frameBytes);
            int peak = 0;
            for (int s = offsets[i]; s + 1 < offsets[i] + lengths[i]; s += 2) {
                peak = Math.max(peak, Math.abs(buf.getShort(s)));
            }
            // The peak reaches 32768 (the absolute value of -32768), so shifting by 7 gives levels
            // from 0 to 256.
            gains[i] = peak >> 7;
            // Checked at frame 0 and at every 256th frame; on a stop, count = i drops frame i and
            // all frames after it.
            if (listener != null && i % 256 == 0 && !listener.reportProgress((double) i / count)) {
                count = i;
                break;
            }
        }
        setFrames(count, offsets, lengths, gains);
        // Each block of blockAlign bytes holds one sample per channel.
        samples = audioBytes / blockAlign;
    }

    private static byte[] wavHeader(long dataBytes, int sampleRate, int channels) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(0x46464952).putInt((int) (36 + dataBytes)).putInt(0x45564157);
        header.putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) channels);
        // Assumes 2 bytes per sample: 44100 Hz stereo gives 176400 bytes per second and 4-byte
        // blocks.
        header.putInt(sampleRate).putInt(sampleRate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
        header.putInt(0x61746164).putInt((int) dataBytes);
        return header.array();
    }

    /**
     * Decodes the file's first audio track to a 16-bit wav at outPath.
     */
    private static void decodeToWav(String path, String outPath, ProgressListener listener) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        try (FileInputStream in = new FileInputStream(path)) {
            extractor.setDataSource(in.getFD());
        }
        MediaFormat format = null;
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                format = extractor.getTrackFormat(i);
                extractor.selectTrack(i);
                break;
            }
        }
        if (format == null) {
            throw new IOException("No audio track in " + path);
        }
        int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        // Duration is in microseconds, so 3,000,000 µs at 44100 Hz stereo gives 3 × 44100 × 2 × 2
        // = 529200 bytes; without a duration, no progress is reported.
        long expectedBytes = format.containsKey(MediaFormat.KEY_DURATION)
                ? format.getLong(MediaFormat.KEY_DURATION) * rate * channelCount * 2 / 1000000 : 0;
        MediaCodec codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        codec.configure(format, null, null, 0);
        codec.start();
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean inputDone = false;
        boolean outputDone = false;
        while (!outputDone) {
            if (!inputDone) {
                // Waits up to 10 ms for an input buffer; if none is free, the loop goes on to
                // drain output.
                int index = codec.dequeueInputBuffer(10000);
                if (index >= 0) {
                    int size = extractor.readSampleData(codec.getInputBuffer(index), 0);
                    if (size < 0) {
                        // The empty end-of-stream buffer lets the codec flush and eventually flag
                        // its last output buffer, which ends the loop.
                        codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        codec.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
                        extractor.advance();
                    }
                }
            }
            int index = codec.dequeueOutputBuffer(info, 10000);
            // The decoder's real output rate and channel count replace the track's, so the header
            // matches the PCM.
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat output = codec.getOutputFormat();
                if (output.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                    rate = output.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    channelCount = output.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                }
            } else if (index >= 0) {
                ByteBuffer out = codec.getOutputBuffer(index);
                byte[] chunk = new byte[info.size];
                out.position(info.offset);
                out.get(chunk);
                pcm.write(chunk);
                codec.releaseOutputBuffer(index, false);
                outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                // PCM builds up in memory; a false progress answer stops decoding, and the wav is
                // written with what was decoded so far.
                if (listener != null && expectedBytes > 0 && !listener.reportProgress((double) pcm.size() / expectedBytes)) {
                    outputDone = true;
                }
            }
        }
        codec.stop();
        codec.release();
        extractor.release();
        new File(outPath).getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(outPath)) {
            // The header needs the final PCM size, which is why the file is written only after
            // decoding finishes.
            out.write(wavHeader(pcm.size(), rate, channelCount));
            pcm.writeTo(out);
        }
    }
}
