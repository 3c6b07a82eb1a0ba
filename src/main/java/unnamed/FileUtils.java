package unnamed;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Paths and flags shared by the editors, and file helpers of the list tabs.
 */
public class FileUtils {
    /**
     * The app's folder on external storage; the editors save below it and keep their work files in
     * it.
     */
    private static final String APP_DIR = Environment.getExternalStorageDirectory() + "/ReRingtoneEditor";
    /** The WAV that an m4a is decoded to before the editor opens it. */
    public static String tempPath = APP_DIR + "/temp.wav";
    /** The mp3 that an opus file is converted to before the editor opens it. */
    public static String convertedPath = APP_DIR + "/converted.mp3";
    public static boolean playSelectedOnly = false;
    /** Set by SoundFile.create when the file was decoded to tempPath. */
    public static boolean convertedToWav = false;
    public static boolean abortFlag = false;
    /** Output path of each save, mapped to the file it was cut from. */
    public static Map<String, String> originalPaths = new HashMap<>();

    /**
     * A URI that another app can read: the file's media store row where it has one, else the file.
     */
    public static Uri getFileUri(Context context, File file) {
        Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        try (Cursor c = context.getContentResolver().query(table, new String[]{MediaStore.Audio.Media._ID},
                MediaStore.Audio.Media.DATA + "=?", new String[]{file.getAbsolutePath()}, null)) {
            if (c != null && c.moveToFirst()) {
                return ContentUris.withAppendedId(table, c.getLong(0));
            }
        }
        return Uri.fromFile(file);
    }

    /**
     * The removable SD card's root: the first entry of SECONDARY_STORAGE that is a folder, or ""
     * when there is none.
     */
    public static String getRootPath() {
        String secondary = System.getenv("SECONDARY_STORAGE");
        if (secondary != null) {
            for (String path : secondary.split(":")) {
                if (!path.isEmpty() && new File(path).isDirectory()) {
                    return path;
                }
            }
        }
        return "";
    }

    /**
     * The folder the editors save into, the default of SettingsHelper.getOutputDir.
     */
    public static String getRingtoneDir() {
        return APP_DIR;
    }

    /**
     * The file's length as "mm:ss", read from the file itself; "00:00" when it can't be read.
     */
    public static String getDurationText(File file) {
        long seconds = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try (FileInputStream in = new FileInputStream(file)) {
            retriever.setDataSource(in.getFD());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null) {
                seconds = Long.parseLong(duration) / 1000;
            }
            retriever.release();
        } catch (Exception e) {
            seconds = 0;
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
