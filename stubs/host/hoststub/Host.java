/*
 * Stand-in for the parts of an Android device that the app relies on, set up in Robolectric:
 * external storage mounted at one fixed folder per run (emptied at each install), the media store
 * and address book stand-ins, the media framework's durations for MediaPlayer and
 * MediaMetadataRetriever, and the device's m4a decoder behind MediaExtractor/MediaCodec. Durations
 * and decoding hand on to Debian's ffprobe and ffmpeg.
 */
package hoststub;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public class Host {
    /** The AAC decoder's MIME type; the stand-in hands it PCM that ffmpeg decoded. */
    private static final String AAC = "audio/mp4a-latm";
    private static final File EXTERNAL = new File(System.getProperty("java.io.tmpdir"),
            "ringtone-maker-host-" + ProcessHandle.current().pid() + "/external");
    private static final Map<String, String> PROBES = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> DECODED = new ConcurrentHashMap<>();

    static {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> deleteTree(EXTERNAL.getParentFile())));
    }

    /**
     * Sets the device up for one test or run; answers the external storage folder, empty.
     */
    public static File install() throws IOException {
        deleteTree(EXTERNAL);
        EXTERNAL.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(EXTERNAL.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        DataSource.setFileDescriptorTransform(Host::describe);
        ShadowMediaCodec.addDecoder(AAC, new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
        return EXTERNAL;
    }

    /**
     * Lists the file in the media store as the media scanner would: title from the file name, a
     * music row.
     */
    public static void listInMediaStore(Context context, File file, String title, String artist) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getPath());
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ALBUM, file.getParentFile().getName());
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    public static void addContact(Context context, String name) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        context.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, values);
    }

    /**
     * Runs the main looper, letting background threads work, until the condition holds; throws
     * after 30 seconds.
     */
    public static void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Names a file descriptor by its file's path (with "@offset" for a byte range from an offset)
     * and registers, for that name, what the media framework would read from the file.
     */
    private static String describe(FileDescriptor fd, long offset) {
        String path;
        try {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            path = Files.readSymbolicLink(Paths.get("/proc/self/fd/" + field.getInt(fd))).toString();
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException("Can't name the file descriptor", e);
        }
        String key = offset == 0 ? path : path + "@" + offset;
        String input = offset == 0 ? path : "subfile,,start," + offset + ",end,0,,:" + path;
        String[] probe = probe(input).split("\n");
        // An unreadable file gets nothing, so the framework refuses it as a device would.
        if (probe.length < 3 || probe[2].isEmpty() || probe[2].equals("N/A")) {
            return key;
        }
        int millis = (int) Math.round(Double.parseDouble(probe[2]) * 1000);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(key), new ShadowMediaPlayer.MediaInfo(millis, 0));
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
        if (path.toLowerCase().endsWith(".m4a")) {
            int rate = Integer.parseInt(probe[0]);
            int channels = Integer.parseInt(probe[1]);
            MediaFormat format = MediaFormat.createAudioFormat(AAC, rate, channels);
            format.setLong(MediaFormat.KEY_DURATION, millis * 1000L);
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(key), format, decode(path));
        }
        return key;
    }

    /** Sample rate, channels and duration in seconds, one a line, cached by input, size and time. */
    private static String probe(String input) {
        File file = new File(input.substring(input.lastIndexOf(':') + 1));
        return PROBES.computeIfAbsent(input + "|" + file.length() + "|" + file.lastModified(), k -> new String(run(
                "ffprobe", "-v", "error", "-select_streams", "a:0", "-show_entries", "stream=sample_rate,channels:format=duration",
                "-of", "default=nw=1:nk=1", input)).trim());
    }

    /** The file's audio as 16-bit little-endian PCM, as the device's decoder gives it. */
    private static byte[] decode(String path) {
        File file = new File(path);
        return DECODED.computeIfAbsent(path + "|" + file.length() + "|" + file.lastModified(),
                k -> run("ffmpeg", "-v", "error", "-i", path, "-f", "s16le", "-acodec", "pcm_s16le", "-"));
    }

    private static byte[] run(String... command) {
        try {
            Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            process.getOutputStream().close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(out);
            }
            process.waitFor();
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(command[0] + " could not run", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
